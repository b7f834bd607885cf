/*
 * Holds the updater's settings as plain fields read by Gson. The JSON keys obbDir and patchDir
 * fill the two unzip directories, and the other fields use their own names.
 */
package com.ixriza.sdk.component.updater.internal.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * No field is checked when set; unset longs and booleans read as 0 and false, and the other fields
 * read as null.
 */
public class UpdateConfig {
    // 是否使用自定义对话框提示用户更新
    private boolean useCustomDialog;
    // 是否需要下载obb包
    private boolean shouldDownloadObb;
    // obb包大小
    private long obbFileSize;
    // obb包的md5
    private String obbMd5;
    // obb包签名的公钥
    private String obbPublicKey;
    // obb包解压后所在目录
    @SerializedName("obbDir")
    private String unzipObbDir;
    // patch包解压后所在目录
    @SerializedName("patchDir")
    private String unzipPatchDir;
    // 游戏版本
    private String gameVersion;
    // 游戏标识
    private String game;
    // 语言环境
    private String lang;
    // 接口
    private List<String> urls;

    // 打点url
    private Map<String, String> updateReport;
    // 文件查找路径
    private List<String> searchPath;
    // 跨版本增量包的文件路径
    private String crossVersionFilePath;

    public String getCrossVersionFilePath() {
        return crossVersionFilePath;
    }

    public void setCrossVersionFilePath(String crossVersionFilePath) {
        this.crossVersionFilePath = crossVersionFilePath;
    }

    /**
     * May be null, because no default map is created.
     */
    public Map<String, String> getUpdateReport() {
        return updateReport;
    }

    /**
     * Returns the stored list itself, so changes made to it show through this object.
     */
    public List<String> getSearchPath() {
        return searchPath;
    }

    public void setSearchPath(List<String> searchPath) {
        this.searchPath = searchPath;
    }

    public void setUpdateReport(Map<String, String> updateReport) {
        this.updateReport = updateReport;
    }

    public boolean isUseCustomDialog() {
        return useCustomDialog;
    }

    public void setUseCustomDialog(boolean useCustomDialog) {
        this.useCustomDialog = useCustomDialog;
    }

    /**
     * A plain flag; nothing in this class ties it to obbFileSize or obbMd5.
     */
    public boolean isShouldDownloadObb() {
        return shouldDownloadObb;
    }

    public void setShouldDownloadObb(boolean shouldDownloadObb) {
        this.shouldDownloadObb = shouldDownloadObb;
    }

    public long getObbFileSize() {
        return obbFileSize;
    }

    public void setObbFileSize(long obbFileSize) {
        this.obbFileSize = obbFileSize;
    }

    public String getObbMd5() {
        return obbMd5;
    }

    public void setObbMd5(String obbMd5) {
        this.obbMd5 = obbMd5;
    }

    public String getObbPublicKey() {
        return obbPublicKey;
    }

    public void setObbPublicKey(String obbPublicKey) {
        this.obbPublicKey = obbPublicKey;
    }

    /**
     * Null and empty both come back as null, so callers need only a null check; for example, ""
     * yields null.
     */
    public String getUnzipObbDir() {
        return TextUtils.isEmpty(unzipObbDir) ? null : unzipObbDir;
    }

    public void setUnzipObbDir(String unzipObbDir) {
        this.unzipObbDir = unzipObbDir;
    }

    /**
     * Follows the same rule as getUnzipObbDir: "" or null gives null.
     */
    public String getUnzipPatchDir() {
        return TextUtils.isEmpty(unzipPatchDir) ? null : unzipPatchDir;
    }

    public void setUnzipPatchDir(String unzipPatchDir) {
        this.unzipPatchDir = unzipPatchDir;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * UpdateApiManager's constructor reads this list once; a null or empty list means its client
     * gets no UpdateInterceptor.
     */
    public List<String> getUrls() {
        return urls;
    }

    /**
     * Setting this after UpdateApiManager has been created does not change its client, which reads
     * the list only when it is built.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public String toString() {
        // Leaves out updateReport, searchPath and crossVersionFilePath, and prints the raw unzip
        // fields, so an empty directory shows as '' here even though its getter returns null.
        return "UpdateConfig{" +
                "useCustomDialog=" + useCustomDialog +
                ", shouldDownloadObb=" + shouldDownloadObb +
                ", obbFileSize=" + obbFileSize +
                ", obbMd5='" + obbMd5 + '\'' +
                ", obbPublicKey='" + obbPublicKey + '\'' +
                ", unzipObbDir='" + unzipObbDir + '\'' +
                ", unzipPatchDir='" + unzipPatchDir + '\'' +
                ", gameVersion='" + gameVersion + '\'' +
                ", game='" + game + '\'' +
                ", lang='" + lang + '\'' +
                ", urls=" + urls +
                '}';
    }
}
