/*
 * Tests survey handling end to end under Robolectric on a tablet screen. One test joins a class,
 * sends two survey-start commands, taps answers and checks the JSON answers the station receives.
 * The other sends a survey-result command and checks the counts and percentages on screen. Device
 * drives and pumps the app while TeacherStation plays the teacher's side. tearDown closes the
 * device before stopping the station.
 */
package com.example.vidoclient.survey

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.network.DeviceIdStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Device
import stubs.TeacherStation
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class SurveyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()

    @After fun tearDown() {
        device.close()
        station.stop()
    }

    /**
     * URL-safe Base64 with no '=' padding, the form these survey commands carry after the "|".
     */
    private fun b64(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    /**
     * Matches the raw text "survey_id":"<id>" with no spaces, then parses only the first matching
     * line, so other received lines are never parsed; returns null until the answer has arrived.
     */
    private fun answerOf(surveyId: String): JSONObject? =
        station.received().firstOrNull { it.contains("\"survey_id\":\"$surveyId\"") }?.let { JSONObject(it) }

    @Test fun agreeAndSingleChoiceSurveysSendTheChosenAnswer() {
        device.joinClass(station.start())
        station.send("[CMD] __survey_start__|" + b64("""{"survey_id":"s1","type":"agree_disagree","question":"Em thích bài hôm nay?","privacy":"named"}"""))
        device.waitFor("the survey") { device.shows("Em thích bài hôm nay?") }
        assertTrue(device.shows("Không đồng ý"))
        device.tap("Gửi câu trả lời")
        // Keeps pumping the app for 300 ms so that a wrongly sent answer would have time to reach
        // the station before the null check.
        device.sleep(300)
        assertTrue("nothing chosen: nothing is sent", answerOf("s1") == null)

        device.tap("Đồng ý")
        device.tap("Gửi câu trả lời")
        device.waitFor("the answer") { answerOf("s1") != null }
        val answer = answerOf("s1")!!
        assertTrue(answer.getString("answer") == "agree")
        // The name is the one joinClass typed by default, sent because this survey's privacy is
        // "named".
        assertTrue(answer.getString("name") == "Nguyễn Văn An")
        // client_id must be the id DeviceIdStore keeps for this application.
        assertTrue(answer.getString("client_id") == DeviceIdStore.getClientId(RuntimeEnvironment.getApplication()))
        // The first dialog must be gone before the second survey starts, so the second one's
        // options are not confused with the first's.
        device.waitFor("the dialog to close") { !device.shows("Em thích bài hôm nay?") }

        station.send("__survey_start__|" + b64("""{"survey_id":"s2","type":"single_choice","question":"Chọn một số","options":[{"value":"a","label":"Một"},{"value":"b","label":"Hai"},{"value":"c","label":"Ba"}]}"""))
        device.waitFor("the options") { device.shows("Một") && device.shows("Hai") && device.shows("Ba") }
        device.tap("Hai")
        device.tap("Gửi câu trả lời")
        device.waitFor("the second answer") { answerOf("s2")?.getString("answer") == "b" }
    }

    @Test fun surveyResultsShowCountsAndPercentages() {
        device.joinClass(station.start())
        station.send("__survey_result__|" + b64("""{"survey_id":"s2","question":"Chọn một số","type":"single_choice","privacy":"named","privacy_text":"Không ẩn danh","expected_total":30,"answered":24,"choices":[{"value":"a","label":"Một","count":12,"percent":50.0},{"value":"b","label":"Hai","count":7,"percent":29.17},{"value":"c","label":"Ba","count":5,"percent":20.83}]}"""))
        device.waitFor("the results") { device.shows("📋 Kết quả khảo sát") }
        // contains needs a whole text node, unlike shows, which matches substrings. The percent
        // 50.0 must read "50%", 29.17 "29.2%" and 20.83 "20.8%": one decimal with a trailing ".0"
        // dropped.
        for (text in listOf("30", "24", "Một", "12 lượt chọn", "50%", "Hai", "7 lượt chọn", "29.2%", "Ba", "5 lượt chọn", "20.8%")) {
            assertTrue(text, device.texts().contains(text))
        }
        // Showing results must not open the answer buttons of a survey.
        assertFalse(device.shows("Đồng ý"))
    }
}
