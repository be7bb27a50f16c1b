/*
 * Runs the collect-task publish scenarios through the shared scenario runner and checks what the
 * message-send step does. A direct publish puts reminders straight into
 * ReminderMessageService.SENT. A timed publish sends nothing and stores the messages as JSON on
 * the fill task instead. Closing the dialog as the user leads back to the task detail. SENT is a
 * static list shared across tests, so each test that counts messages clears it first, and
 * RptTplFormPluginTest.out holds the captured trace text that the assertions search with contains.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class MsgSendPluginTest {

    @Test
    void publishSendsEachNotifierOfTheTasksStillToReportTheTicketedChannelsWithItsVariables() throws IOException {
        // Cleared because SENT is static and keeps messages from earlier tests; without this the
        // count of 11 below would not hold.
        ReminderMessageService.SENT.clear();
        FormView view = CollectTaskPluginTest.run("msgsend-publish.json");
        assertEquals(List.of("发布成功。", "最多可以选择10位通知人。", "请按要求填写通知方式。"), view.messages);
        List<MessageContentDO> sent = ReminderMessageService.SENT;
        assertEquals(11, sent.size());
        // getBusObjId holds the business object ids a message belongs to, so task 1003 must not
        // appear in any sent message.
        assertTrue(sent.stream().noneMatch(m -> m.getBusObjId().contains(1003L)));
        // The eleventh message, at index 10, is checked in full: a single receiver 503, the
        // channel string "2,", and the system text with unit, deadline and task name filled in.
        MessageContentDO last = sent.get(10);
        assertEquals(List.of(503L), last.getReceiverIds());
        assertEquals("2,", last.getSendChannels());
        assertEquals("请华南公司于2099-03-31 18:00前完成2027年一季度人力资源统计的填报。", last.getSysContent());
        assertTrue(RptTplFormPluginTest.out.contains("emailtemplate=<p>张一您好：请华东公司"));
        // The trace must also show a call whose params map has all four template keys empty.
        assertTrue(RptTplFormPluginTest.out.contains("params={emailtemplate=, smstemplate=, systemplate=, msgtemplate=,"));
        assertEquals(List.of("发布成功。"), view.shown.get(view.shown.size() - 1).messages);
    }

    @Test
    void timedPublishKeepsTheMessagesOnTheFillTasksAfterTheLengthAndNotifierChecks() throws IOException {
        ReminderMessageService.SENT.clear();
        FormView view = CollectTaskPluginTest.run("msgsend-timed.json");
        assertEquals(List.of("发布成功。", "邮件主题不能超过30个字符。", "每个填报单位最多可以选择10位消息通知人：填报单位“华南公司”超出限制，请重新选择。"), view.messages);
        assertEquals(0, ReminderMessageService.SENT.size());
        // The messages of the timed publish are read back from the msgcontent_tag field of fill
        // task 1002 as a JSON array of MessageContentDO, one per receiver, in receiver order 503
        // then 504.
        List<MessageContentDO> stored = JSON.parseArray(DataStore.load("soehrr_filltask", 1002L).getString("msgcontent_tag"), MessageContentDO.class);
        assertEquals(List.of(503L, 504L), stored.stream().map(m -> m.getReceiverIds().get(0)).toList());
        assertEquals("2027年一季度人力资源统计填报通知", stored.get(0).getTitle());
        assertEquals(1, view.shown.size());
    }

    @Test
    void closingThePublishDialogWithoutSendingReopensTheTaskDetail() throws IOException {
        // Same scenario file, but the only step is the user closing the dialog, so no send takes
        // place.
        FormView view = RptTplFormPluginTest.run(CollectTaskPluginTest.scenario("msgsend-publish.json"), "{\"userClose\": true}");
        assertEquals("soehrr_clcttaskdet", view.shown.get(0).getEntityId());
        assertTrue(RptTplFormPluginTest.out.contains("successsIdf=close"));
        assertEquals(List.of(), view.shown.get(0).messages);
    }
}
