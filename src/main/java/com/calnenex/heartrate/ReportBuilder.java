/*
 * Fills a Record's summary fields from a TrendAnalyzer built for the same record and base path:
 * the share of heart rates in each band, the share of beats coded abnormal, the average rate and a
 * risk level, with reportType set to 22.
 */
package com.calnenex.heartrate;

import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;
import com.calnenex.osdk.ValueParser;
import com.calnenex.data.Record;

import java.io.IOException;
import java.text.DecimalFormat;

public final class ReportBuilder {
    /**
     * Bands: below 50 or 120 and up is severe, 50–59 and 101–119 mild, 60–100 normal; a negative
     * rate lands in no band and so ends up in the normal share.
     */
    public static void fillReport(Record report, String path) throws RecordFormatException, RecordIOException, IOException {
        TrendAnalyzer trend = new TrendAnalyzer(report, path);
        float mildCount = 0;
        float severeCount = 0;
        for (int i = 0; i < trend.heartRates.size(); i++) {
            int rate = (Integer) trend.heartRates.get(i);
            if (rate >= 0 && rate < 50)
                severeCount = severeCount + 1;
            else if (rate >= 50 && rate < 60)
                mildCount = mildCount + 1;
            else if (rate < 60 || rate > 100) {
                if (rate > 100 && rate < 120)
                    mildCount = mildCount + 1;
                else if (rate >= 120)
                    severeCount = severeCount + 1;
            }

        }
        DecimalFormat df = new DecimalFormat("0");
        int[] heartRateData = null;
        if (trend.heartRates.size() == 0)
            heartRateData = new int[]{-1, -1, -1};
        else {

            // DecimalFormat "0" rounds half to even, so 3 of 8 gives 37.5 and then 38; normal
            // takes what the rounded mild and severe shares leave.
            int mildPercent = ValueParser.parseInt(df.format(mildCount / trend.heartRates.size() * 100));
            int severePercent = ValueParser.parseInt(df.format(severeCount / trend.heartRates.size() * 100));
            heartRateData = new int[]{100 - mildPercent - severePercent, mildPercent, severePercent};
        }

        int[] codeData = trend.getCodeDistribution();

        if (trend.getAverageHeartRate() < 10)
            report.averageRate = "0" + trend.getAverageHeartRate();
        report.averageRate = "" + trend.getAverageHeartRate();
        report.normalPercent = heartRateData[0] + "";
        // Mild plus fast code shares; with no codes the array is all -1, and the check below shows
        // 0 instead.
        report.abnormalPercent = (codeData[1] + codeData[2]) + "";
        if (heartRateData[0] < 0)
            report.normalPercent = "0";
        if (codeData[0] < 0)
            report.abnormalPercent = "0";
        report.rateDistribution = heartRateData;
        report.codeDistribution = codeData;

        int riskLevel;
        // A beat of category 2 or 3 decides; otherwise an abnormal code share up to 10 gives 1,
        // above 20 gives 3, and 15, for example, gives 2.
        if (trend.maxCategory == TrendAnalyzer.TYPE_TWO)
            riskLevel = TrendAnalyzer.TYPE_TWO;
        else if (trend.maxCategory == TrendAnalyzer.TYPE_THREE)
            riskLevel = TrendAnalyzer.TYPE_THREE;
        else {
            // Each getCodeDistribution call appends another full set of codes to the analyzer, but
            // the shares it returns come out the same.
            double sum = trend.getCodeDistribution()[1] + trend.getCodeDistribution()[2];
            if (sum <= 10)
                riskLevel = TrendAnalyzer.TYPE_ONE;
            else if (sum > 20)
                riskLevel = TrendAnalyzer.TYPE_THREE;
            else
                riskLevel = TrendAnalyzer.TYPE_TWO;
        }
        report.riskLevel = riskLevel;

        report.reportType = 22;
    }
}
