/*
 * Registers who may download a temporary file: the file's URL is kept in the session-less cache
 * with the app, the entity and the permission item that the download is checked against.
 */
package kd.mmc.mps.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

public class FilePermissionUtil {

    /**
     * 文件权限缓存区
     */
    public static final String FILE_PERMISSION_REGION = "filepermission";

    private FilePermissionUtil() {
    }

    /**
     * 添加文件下载权限
     */
    public static void addFilePermission(String url, String appId, String entityName, String permItemId) {
        JSONObject permission = new JSONObject();
        permission.put("appId", appId);
        permission.put("entityName", entityName);
        permission.put("permItemId", permItemId);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(FILE_PERMISSION_REGION)
            .put(url, permission.toJSONString());
    }
}
