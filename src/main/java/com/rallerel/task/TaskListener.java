package com.rallerel.task;

/**
 * Callbacks a GenericTask reports to; TaskAdapter lets a listener override only the ones it needs.
 */
public interface TaskListener {
	/**
	 * 任务是否执行之前调用的方法
	 * 
	 * @param task
	 *            Task object
	 */
	void onPreExecute(GenericTask task);

	/**
	 * 异步进度更新之后的方法
	 * 
	 * @param task
	 *            Task object
	 * @param param
	 *            Parameters of the task
	 */
	void onProgressUpdate(GenericTask task, Object param);

	/**
	 * 任务执行完之后的方法
	 * 
	 * @param task
	 *            Task object
	 * @param result
	 *            The result of the execution
	 */
	void onPostExecute(GenericTask task, TaskResult result);

	/**
	 * 任务取消之后的方法
	 * 
	 * @param task
	 */
	void onCancelled(GenericTask task);

	/**
	 * 获取任务的名字
	 * 
	 * @return Name of the task
	 */
	String getName();
}
