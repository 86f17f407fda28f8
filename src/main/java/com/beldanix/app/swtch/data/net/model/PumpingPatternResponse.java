/*
 * Pumping pattern from the server, with titles and descriptions in three languages and a selected
 * flag. selected is a primitive, so a missing key reads as false. List carries the patterns plus
 * the count inherited from ListBaseResponse. Get adds the motor parameter sets and the step
 * sequence, where each PatternSeq refers by parameterId to a Parameter id. That link is not
 * checked in this class.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PumpingPatternResponse {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("titleCn")
    @Expose
    public String titleCn;
    @SerializedName("titleEn")
    @Expose
    public String titleEn;
    @SerializedName("titleJa")
    @Expose
    public String titleJa;
    @SerializedName("descriptionCn")
    @Expose
    public String descriptionCn;
    @SerializedName("descriptionEn")
    @Expose
    public String descriptionEn;
    @SerializedName("descriptionJa")
    @Expose
    public String descriptionJa;
    /**
     * 選択状態かどうか
     */
    @SerializedName("selected")
    @Expose
    public boolean selected;

    /**
     * 吸引圧とタイミングのリスト
     */
    public static class PatternSeq {
        /**
         * カスタムパラメータID,独自定義
         */
        @SerializedName("parameter_id")
        @Expose
        public int parameterId;
        /**
         * 搾乳ステップ番号
         */
        @SerializedName("seq_no")
        @Expose
        public int seqNo;
        /**
         * 吸引圧
         */
        @SerializedName("level")
        @Expose
        public int level;
        /**
         * 吸引回数
         */
        @SerializedName("cycle")
        @Expose
        public int cycle;
        /**
         * 待機時間
         */
        @SerializedName("pause")
        @Expose
        public int pause;
    }

    /**
     * カスタムパラメータIDとモーター制御パラメータのリスト
     */
    public static class Parameter {
        /**
         * カスタムパラメータID,独自定義
         */
        @SerializedName("id")
        @Expose
        public int id;
        /**
         * モーターの制御パラメータ
         */
        @SerializedName("params")
        @Expose
        public java.util.List<Integer> params;
    }


    /**
     * Because this class is named List, java.util.List has to be written out in full throughout
     * this file.
     */
    public static class List extends ListBaseResponse {
        @SerializedName("patterns")
        @Expose
        public java.util.List<PumpingPatternResponse> patterns;
    }

    public static class Get extends PumpingPatternResponse {
        /**
         * The JSON key customParameters maps to the field parameters, and customLevels maps to
         * sequences, so the Java names differ from the wire names.
         */
        @SerializedName("customParameters")
        @Expose
        public java.util.List<Parameter> parameters;

        /**
         * すばやさとつよさ
         */
        @SerializedName("customLevels")
        @Expose
        public java.util.List<PatternSeq> sequences;

    }
}
