/*
 * Base for chart builders: holds the target Chart, set once at construction, which subclasses fill
 * in build().
 */
package kd.mmc.mps.report.plananalysis;

import kd.bos.form.chart.Chart;

/**
 * 统计图抽象父类
 *
 */
public abstract class AbstractChartBuilder {

    public final Chart chart;

    public AbstractChartBuilder(Chart chart) {
        this.chart = chart;
    }

    /**
     * 构建统计图
     *
     */
    public abstract void build();
}
