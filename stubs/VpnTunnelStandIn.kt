// STAND-IN: the device's VPN tunnel. Robolectric has no VpnService.Builder (its address parsing is
// Android's own), so this shadow, named in robolectric.properties, accepts the addresses and routes
// and establishes a tunnel whose file descriptor reads as empty, as an idle tunnel would.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class VpnTunnelStandIn {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("vpn-tunnel", ""), ParcelFileDescriptor.MODE_READ_ONLY)
}
