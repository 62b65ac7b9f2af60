/*
 * Builds the one tip shown when required report filters are empty: it names every missing filter
 * in the order given, for example 请填写以下过滤条件：“计划运算号”、“物料属性”。
 */
package kd.mmc.mps.common.util;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

public class ShowTipsUtil {

    private ShowTipsUtil() {
    }

    /**
     * @param names display names of the missing filters
     * @return the tip naming all of them
     */
    public static String appendShowTips(String... names) {
        StringJoiner joiner = new StringJoiner("、");
        for (String name : names) {
            joiner.add("“" + name + "”");
        }
        return ResManager.loadKDString("请填写以下过滤条件：%s。", "ShowTipsUtil_0", "mmc-mps-common", joiner.toString());
    }
}
