package com.rallerel.task;

/**
 * Outcome a GenericTask passes to onPostExecute; listeners compare it against OK to decide
 * success.
 */
public enum TaskResult {
	/**
	 * 任务之后执行OK
	 */
	OK,

	/**
	 * 任务执行尝试失败
	 */
	FAILED,

	/**
	 * 如果任务取消之后的消息
	 */
	CANCELLED,

	/**
	 * 网络链接错误，没有网络
	 */
	NOT_FOLLOWED_ERROR,

	/**
	 * 网络IO错误
	 */
	IO_ERROR,

	/**
	 * 验证错误
	 */
	AUTH_ERROR
}
