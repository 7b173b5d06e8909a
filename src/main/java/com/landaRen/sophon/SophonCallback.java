package com.landaren.sophon;

/**
 * Receives callbacks from the native sophon library.
 */
public interface SophonCallback {
    /**
     *
     * @param groupId task group id
     * @param taskDataStr task data in string format
     */
    void onGroupTaskCallback(String groupId, String taskDataStr);

    /**
     *
     * @param groupId task group id
     * @param taskId task id
     * @param taskDataStr task data in string format
     */
    void onSingleTaskCallback(String groupId, String taskId, String taskDataStr);

    /**
     *
     * @param groupId task group id
     * @param taskDataStr task data in string format
     */
    void onGroupUploadTaskCallback(String groupId, String taskDataStr);

    /**
     *
     * @param groupId task group id
     * @param taskId task id
     * @param taskDataStr task data in string format
     */
    void onSingleUploadTaskCallback(String groupId, String taskId, String taskDataStr);

    /**
     * @param StatusDataStr 状态信息
     */
    void onStatusCallback(String StatusDataStr);

    /**
     * Log output forwarded from the native library.
     */
    void onLogHandler(int level, String data, int len, int thread_id, String function_name);
}
