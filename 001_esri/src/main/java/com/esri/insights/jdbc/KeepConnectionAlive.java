/*
 * Keeps a JDBC connection active by preparing and closing a SELECT 1 statement every 30 seconds on
 * its own thread until close() is called or the connection closes.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.sql.Connection;

/**
 * Background thread that periodically prepares a dummy statement to keep the connection alive.
 */
public class KeepConnectionAlive extends Thread implements AutoCloseable
{
	/**
	 * 3 * 10000 ms, that is 30 seconds between statements.
	 */
	private static final int RESET_INTERVAL_MS = (int) (3 * 10000);

	private static final Logger LOG = LoggerFactory.getLogger(KeepConnectionAlive.class);

	private Connection connection;
	private volatile boolean doStop;

	public KeepConnectionAlive(Connection connection)
	{
		this.connection = connection;
	}

	@Override
	public void run()
	{
		try
		{
			Stopwatch stopwatch = Stopwatch.createStarted();

			while (!doStop && !connection.isClosed())
			{
				Thread.sleep(RESET_INTERVAL_MS);

				// Shares the lock with close(), so once close() returns no further statement is
				// prepared; the thread still exits only after its current sleep ends.
				synchronized (this)
				{
					if (!doStop && !connection.isClosed())
					{
						LOG.trace("Keeping connection alive (t={})", stopwatch);
						connection.prepareStatement("SELECT 1").close();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including interruption during sleep, ends the thread as an unchecked
			// exception.
			throw Throwables.propagate(e);
		}
	}

	@Override
	public synchronized void close()
	{
		doStop = true;
	}
}
