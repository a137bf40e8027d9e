/*
 * The same FileItem describes a file before upload and, inside Response, each file the server
 * reports back.
 */
package com.talsaza.femas.common.bean;

import java.util.List;

/**
 * 上传文件：待上传的文件，以及服务端的应答
 */
public class UploadBean {

    public static class FileItem {
        /** 本地地址（路径或 file:// 链接）；应答中为服务端下载地址 */
        private String filePath;
        private String fileName;
        /** image、video 或其他；应答中为服务端收到的 mime 类型 */
        private String fileType;

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }
    }

    public static class Response {
        /**
         * One item per file in the answer; null when the answer never set it.
         */
        private List<FileItem> data;

        public List<FileItem> getData() {
            return data;
        }
    }
}
