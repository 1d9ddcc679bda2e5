// Stands in for the executor adapter of the changed mina-core build the server used (mina-core 1.1.7 lacks it).
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		this.executor.execute(command);
	}
}
