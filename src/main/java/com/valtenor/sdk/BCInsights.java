package com.valtenor.sdk;

import java.util.Date;

/**
 * Insights cover a number of periods (the duration) that end at the end date.
 */
public class BCInsights {
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY,
        BC_INSIGHTS_PERIOD_WEEK,
        BC_INSIGHTS_PERIOD_MONTH
    }

    protected Date endDate;
    protected BCInsightsPeriod period;
    protected Long duration;

    /**
     * The code the API knows the period by.
     */
    public static int getPeriodAsInt(BCInsightsPeriod period) {
        switch (period) {
            case BC_INSIGHTS_PERIOD_WEEK:
                return 2;
            case BC_INSIGHTS_PERIOD_MONTH:
                return 3;
            default:
                return 1;
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod period) {
        this.period = period;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
