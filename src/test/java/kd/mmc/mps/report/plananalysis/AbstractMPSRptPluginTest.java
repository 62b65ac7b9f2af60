/*
 * Checks behaviour shared by the plan-analysis reports. On open, the form fills a default calc
 * log. The plan org lookup includes subordinate orgs. Choosing an org clears the log and limits
 * the log lookup to that org; the log lookup hides the used and approved toggles.
 */
package kd.mmc.mps.report.plananalysis;

import static kd.mmc.mps.report.plananalysis.MpsReplaceLogRptPluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

class AbstractMPSRptPluginTest {

    @BeforeEach
    void load() {
        MemoryStore.load(Path.of("src/test/resources/replacelog.json"));
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    @Test
    void defaultLogPlanOrgLookupAndOrgChangeEmptiesLog() {
        FormView v = FormView.open("mps_detailedlist_rpt");
        // With no org chosen, the form fills log 2001 on open.
        assertEquals(2001L, id(v, "calclogno"));
        ListShowParameter org = v.f7("planorg");
        assertEquals(Boolean.TRUE, org.getCustomParam("isIncludeAllSub"));
        assertEquals(List.of(2001L, 2003L), FormView.lookup(org));
        v.set("planorg", 2003L);
        // Changing planorg clears the selected log, and the log lookup then offers only 2004.
        assertNull(v.getModel().getValue("calclogno"));
        ListShowParameter log = v.f7("calclogno");
        assertEquals(List.of(2004L), FormView.lookup(log));
        assertFalse(log.isShowUsed());
        assertFalse(log.isShowApproved());
    }

    @Test
    void logLookupWithoutOrgHasNoOrgCondition() {
        ListShowParameter p = FormView.open("mps_exceptiondetails_rpt").f7("calclogno");
        // With no org filter the lookup lists logs of every org, 2004 before 2001.
        assertEquals(List.of(2004L, 2001L), FormView.lookup(p));
    }
}
