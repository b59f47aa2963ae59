package ji.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name on an object (or, after setTargetClass, static methods of a class), for
 * classes that may be missing at run time: other applets on the page, Swing, the Java 2 parts of
 * AWT.
 */
public class Invoker
{
	private Object target;
	private Class targetClass;

	public Invoker()
	{
	}

	public Invoker(Object target)
	{
		setTarget(target);
	}

	private void setTarget(Object target)
	{
		this.target = target;
		this.targetClass = target == null ? null : target.getClass();
	}

	/** Calls static methods of cls from now on. */
	public void setTargetClass(Class cls)
	{
		this.target = null;
		this.targetClass = cls;
	}

	/** The first public method called name, or null. */
	public Method findMethod(String name)
	{
		if (targetClass == null)
			return null;
		Method[] methods = targetClass.getMethods();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name))
				return methods[i];
		return null;
	}

	/** The public method called name taking the named parameter types, or null. */
	public Method findMethod(String name, String[] types)
	{
		try
		{
			Class[] params = new Class[types == null ? 0 : types.length];
			for (int i = 0; i < params.length; i++)
				params[i] = Class.forName(types[i]);
			return targetClass.getMethod(name, params);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Calls method with args; the target's own exceptions are rethrown as they are. */
	public Object invoke(Method method, Object... args) throws Exception
	{
		if (method == null)
			throw new NoSuchMethodException();
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getTargetException();
			if (t instanceof Exception)
				throw (Exception) t;
			throw e;
		}
	}

	public Object invokeWith(Method method, Object... args) throws Exception
	{
		return invoke(method, args);
	}

	/** Calls the public method called name whose parameters accept args. */
	public Object invoke(String name, Object... args) throws Exception
	{
		return invoke(lookup(name, args), args);
	}

	public Object call(String name) throws Exception
	{
		return invoke(name);
	}

	public Object callWith(String name, Object arg) throws Exception
	{
		return invoke(name, arg);
	}

	public Object invokeWithArg(String name, Object arg) throws Exception
	{
		return invoke(name, arg);
	}

	private Method lookup(String name, Object[] args) throws NoSuchMethodException
	{
		if (targetClass != null)
		{
			Method[] methods = targetClass.getMethods();
			for (int i = 0; i < methods.length; i++)
				if (methods[i].getName().equals(name) && accepts(methods[i].getParameterTypes(), args))
					return methods[i];
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean accepts(Class[] params, Object[] args)
	{
		if (params.length != args.length)
			return false;
		for (int i = 0; i < params.length; i++)
		{
			Class p = params[i];
			if (args[i] == null)
			{
				if (p.isPrimitive())
					return false;
			}
			else if (!wrap(p).isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class wrap(Class c)
	{
		if (!c.isPrimitive())
			return c;
		if (c == int.class) return Integer.class;
		if (c == boolean.class) return Boolean.class;
		if (c == long.class) return Long.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		if (c == char.class) return Character.class;
		return Void.class;
	}

	/** Lets go of the target. */
	public void release()
	{
		target = null;
		targetClass = null;
	}
}
