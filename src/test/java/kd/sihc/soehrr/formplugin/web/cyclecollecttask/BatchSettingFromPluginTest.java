/*
 * Covers the batch setting dialog of a cycle collect scheme. An end before the start is refused
 * and keeps the dialog open. A valid choice is returned as a map of month offsets and days, and
 * the dialog closes. The month combo items depend on the period type and the fast-fill flag, and
 * they are checked in the captured trace output.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class BatchSettingFromPluginTest {

    @Test
    void anEndBeforeTheStartKeepsTheDialogOpenAndAGoodOneReturnsTheChoices() throws IOException {
        FormView view = CycleCollectTaskFormPluginTest.run("cycbatchsetting.json");
        assertEquals(List.of("填报截止日期需晚于等于填报开始日期。"), view.messages);
        // Start and end are each a month offset plus a day, and startdate and enddate are returned
        // as 0.
        assertEquals(Map.of("startmonth", 1, "startday", 1, "endmonth", 1, "endday", 15, "startdate", 0, "enddate", 0), view.returned);
        assertTrue(view.closed);
        assertTrue(RptTplFormPluginTest.out.contains("6=后6个月, -1=前1个月, -2=前2个月]"));
    }

    @Test
    void anNTypeOffersTheMonthsOfItsOwnPeriods() throws IOException {
        CycleCollectTaskFormPluginTest.run("cycbatchsetting-n.json");
        // For this type the end month list stops at one month back.
        assertTrue(RptTplFormPluginTest.out.contains("endmonth setComboItems [0=当月, 1=后1个月, 2=后2个月, 3=后3个月, 4=后4个月, 5=后5个月, 6=后6个月, -1=前1个月]"));
    }

    @Test
    void fastFillOffersTheMonthsAfterTheDataEndOnly() throws IOException {
        JSONObject scenario = CycleCollectTaskFormPluginTest.scenario("cycbatchsetting.json");
        // isfastautofill in the open params limits startmonth to the next one to three months and
        // disables both date fields.
        scenario.getJSONObject("open").getJSONObject("params").put("isfastautofill", true);
        RptTplFormPluginTest.run(scenario, "");
        assertTrue(RptTplFormPluginTest.out.contains("startmonth setComboItems [1=后1个月, 2=后2个月, 3=后3个月]"));
        assertTrue(RptTplFormPluginTest.out.contains("enable false: startdate,enddate"));
    }
}
