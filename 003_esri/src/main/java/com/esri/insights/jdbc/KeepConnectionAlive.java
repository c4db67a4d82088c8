/*
 * Runs as a background thread that keeps a JDBC connection active by preparing and closing a
 * statement with the given SQL every 30 seconds. It stops once close() is called or the connection
 * reports closed.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.google.common.base.Stopwatch;

import java.sql.Connection;

public class KeepConnectionAlive extends Thread implements AutoCloseable
{
	private static final int RESET_INTERVAL_MS = 30_000;
	private static final Logger LOG = LoggerFactory.getLogger(KeepConnectionAlive.class);

	private Connection connection;
	private String keepAliveSQL;
	private volatile boolean doStop;

	public KeepConnectionAlive(Connection connection, String keepAliveSQL)
	{
		this.connection = connection;
		this.keepAliveSQL = keepAliveSQL;
	}

	@Override
	public void run()
	{
		try
		{
			Stopwatch stopwatch = Stopwatch.createStarted();
			// close() does not interrupt the sleep, so the thread can outlive close() by up to one
			// interval.
			while (!doStop && !connection.isClosed())
			{
				Thread.sleep(RESET_INTERVAL_MS);
				synchronized (this)
				{
					// Rechecked under the same monitor that close() holds, so once close() returns
					// no further statement is prepared.
					if (!doStop && !connection.isClosed())
					{
						LOG.trace("Keeping connection alive (t={})", stopwatch);

						// The statement is only prepared, never executed.
						connection.prepareStatement(keepAliveSQL).close();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including interruption of the sleep, is rethrown and ends the thread.
			throw InsightsException.propagate(e);
		}
	}

	@Override
	public synchronized void close()
	{
		doStop = true;
	}
}
