package com.calnenex.ecg.layout;

import java.util.ArrayList;

/**
 * ECG数据组装
 */
public final class EcgLayoutUtil {

    /**
     * 进行组装
     * @param rectWidthMm 单位:毫米  矩形框宽度
     * @param rectHeightMm 单位:毫米  矩形框高度
     * @param ecgLeadSpaceMm 单位:毫米  每个ECG导联所占最大高度
     * @param pointSpaceMm 单位:毫米  前后点之间距离
     * @param sourceEcgSet 原始数据导联组
     * @return 分组结果
     */
    private static ArrayList splitToLeadGroups(float rectWidthMm, float rectHeightMm, float ecgLeadSpaceMm, float pointSpaceMm, EcgLeadGroup sourceEcgSet) throws IllegalArgumentException {

        if (rectHeightMm < ecgLeadSpaceMm) {
            throw new IllegalArgumentException("rectHeightMm<ecgLeadSpaceMm :(" + rectHeightMm + "," + ecgLeadSpaceMm + ")");
        } else {
            //*** 最大导联数
            int maxEcgCountInOnePage = (int) (rectHeightMm / ecgLeadSpaceMm);//存入一页中的最大导联数

            //***最大点数
            int maxPointsInOnePage = (int) (rectWidthMm / pointSpaceMm);//存入一页中的最大点数
             return EcgLeadGroup.groupLeads(sourceEcgSet.splitBySamples(maxPointsInOnePage),maxEcgCountInOnePage);
        }

    }

    public EcgLayoutUtil(){
        super();
    }
}
