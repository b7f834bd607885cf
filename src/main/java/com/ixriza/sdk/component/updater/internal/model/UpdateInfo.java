/*
 * Carries one update-check response, which UpdateTask in UpdateApiManager parses from JSON and
 * logs through toString. Fields map to JSON keys by their own names, except clientIp, read from
 * "client_ip", and Data.bUrl, read from "burl". Data groups the url, burl, size and md5 values.
 */
package com.ixriza.sdk.component.updater.internal.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {
    private String v;

    private Data data;

    private String miniV;

    private String tipsV;

    private String oMiniV;

    private String content;

    private String swtich;

    @SerializedName(value = "client_ip")
    private String clientIp;

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getMiniV() {
        return miniV;
    }

    public void setMiniV(String miniV) {
        this.miniV = miniV;
    }

    public String getTipsV() {
        return tipsV;
    }

    public void setTipsV(String tipsV) {
        this.tipsV = tipsV;
    }

    public String getoMiniV() {
        return oMiniV;
    }

    public void setoMiniV(String oMiniV) {
        this.oMiniV = oMiniV;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSwtich() {
        return swtich;
    }

    public void setSwtich(String swtich) {
        this.swtich = swtich;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * A nested object of the response; it stays null when the JSON has no data key.
     */
    public static final class Data {
        private String url;
        @SerializedName(value = "burl")
        private String bUrl;
        /**
         * Is 0 when the key is absent from the JSON, and isEmpty treats 0 as empty.
         */
        private long size;
        private String md5;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getbUrl() {
            return bUrl;
        }

        public void setbUrl(String bUrl) {
            this.bUrl = bUrl;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        /**
         * True when url or md5 is null or empty or size is not positive; url "u", md5 "m" and size
         * 0 still count as empty. bUrl is not checked.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url) || TextUtils.isEmpty(md5) || size <= 0;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "url='" + url + '\'' +
                    ", bUrl='" + bUrl + '\'' +
                    ", size=" + size +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Labelled "Result" rather than with the class name; this is the text that UpdateTask logs
        // after a successful parse.
        return "Result{" +
                "v='" + v + '\'' +
                ", data=" + data +
                ", miniV='" + miniV + '\'' +
                ", tipsV='" + tipsV + '\'' +
                ", oMiniV='" + oMiniV + '\'' +
                ", content='" + content + '\'' +
                ", swtich='" + swtich + '\'' +
                ", clientIp='" + clientIp + '\'' +
                '}';
    }
}
