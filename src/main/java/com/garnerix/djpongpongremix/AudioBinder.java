package com.garnerix.djpongpongremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; the bound screen reads the service from serviceReference.
 */
public class AudioBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service)
	{
		// A weak reference, so a client still holding the binder does not keep a destroyed service
		// alive; get() can return null.
		serviceReference = new WeakReference<T>(service);
	}
}
