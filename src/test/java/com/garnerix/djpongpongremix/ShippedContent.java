package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: the content server the shipped playlists name, and started services run as the system runs them. */
final class ShippedContent
{
	private ShippedContent()
	{
	}

	/** Starts the content server on the shipped port; another test run may hold the port for a moment. */
	static ContentServer serve() throws Exception
	{
		// Up to 60 tries 500 ms apart, about 30 s, then the assertion fails; other exceptions pass
		// through at once.
		for (int tries = 0;; tries++)
		{
			try
			{
				ContentServer server = new ContentServer(8089);
				server.start();
				return server;
			}
			catch (BindException e)
			{
				assertTrue(tries < 60);
				Thread.sleep(500);
			}
		}
	}

	/** Hands the intents started so far to the player and the playlist manager, then lets the main thread catch up. */
	static void runStartedServices(AudioService player,Class<? extends IntentService> manager)
	{
		// Intents for any other service are taken off the queue and dropped.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
		{
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
			{
				player.onStartCommand(intent,0,1);
			}
			else if (intent.getComponent().getClassName().equals(manager.getName()))
			{
				// A new manager is built for every intent.
				handle(Robolectric.buildService(manager,intent).create().get(),intent);
			}
			// Idled after each intent, so its broadcasts arrive before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the intent on the service's worker, as the queue of an IntentService does. */
	static void handle(IntentService service,Intent intent)
	{
		try
		{
			// onHandleIntent is protected in IntentService; invoke still dispatches to the
			// subclass's override.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent",Intent.class);
			handle.setAccessible(true);
			handle.invoke(service,intent);
		}
		catch (ReflectiveOperationException e)
		{
			// An exception thrown inside onHandleIntent arrives wrapped as
			// InvocationTargetException, a ReflectiveOperationException, and fails the test here
			// too.
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the services started so far and delivers broadcasts until the condition holds. Each
	 * service runs in one instance, kept in running under its class name and created on its first
	 * intent; the intents that takenByCaller accepts are left to the caller.
	 */
	static void await(BooleanSupplier condition,long millis,Map<String,ServiceController<? extends Service>> running,Predicate<Intent> takenByCaller)
	{
		// Wall-clock time, because workers and the content server run on real threads.
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			// Broadcasts already posted are delivered before more services run.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			{
				if (takenByCaller.test(intent))
				{
					// Intents the caller takes are still removed from the queue.
					continue;
				}
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> service = running.get(name);
				if (service == null)
				{
					try
					{
						service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),intent).create();
					}
					catch (ClassNotFoundException e)
					{
						throw new AssertionError(e);
					}
					running.put(name,service);
				}
				// Later intents for the same class reuse the instance made on the first.
				service.withIntent(intent).startCommand(0,1);
			}
			if (condition.getAsBoolean())
			{
				return;
			}
			// The condition is checked before the deadline, so even with millis 0 it is tried
			// once.
			assertTrue("timed out",System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The cache saver's answers, SAVED or ERROR, from now on. */
	static List<Intent> saverAnswers()
	{
		IntentFilter filter = new IntentFilter("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.ERROR");
		return broadcasts(filter);
	}

	/** The app's local broadcasts that the filter takes, from now on, in the order sent. */
	static List<Intent> broadcasts(IntentFilter filter)
	{
		List<Intent> answers = new ArrayList<>();
		// The category is added to the caller's own filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c,Intent intent)
			{
				answers.add(intent);
			}
		},filter);
		return answers;
	}
}
