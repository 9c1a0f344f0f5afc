package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

/**
 * Serves a Java object to COM by reflection. Its IDispatch names are the upper-cased names of
 * the object's public methods and bean properties, numbered in sorted order from DISPID 1;
 * events are wired through the object's bean event sets (add/remove listener methods); and an
 * object held only by its idle reference expires after {@link #idleTimeout} ms.
 *
 * @see ComObjectProxy
 */
abstract class ObjectProxy
{
  // IDispatch::Invoke flags and the standard DISPID of _NewEnum
  private static final long DISPATCH_PROPERTYGET = 2, DISPATCH_PROPERTYPUT = 4, DISPATCH_PROPERTYPUTREF = 8;
  private static final int DISPID_NEWENUM = -4;

  // HRESULTs (DISP_E_MEMBERNOTFOUND, DISP_E_TYPEMISMATCH, DISP_E_BADPARAMCOUNT, DISP_E_EXCEPTION)
  private static final long MEMBER_NOT_FOUND = 0x80020003L, TYPE_MISMATCH = 0x80020005L,
    BAD_PARAM_COUNT = 0x8002000EL, EXCEPTION = 0x80020009L;

  /**
   * Generated classes (java2com) are named after the IID they describe, with '_' for '-',
   * between a prefix and a suffix.
   */
  private static final String GENERATED_PREFIX = "", GENERATED_SUFFIX = "";

  /** How long (ms) an object held only by its idle reference stays exported; 0: for ever. */
  static long idleTimeout = PropertyLookup.getObjectIdleTimeout();

  static
  {
    if (idleTimeout != 0)
      Dispatch.getExecutor().executeRepeatedly(new Executable()
      {
        public void execute()
        {
          LicenseRegistry.releaseExpiredProxies();
        }
      }, idleTimeout);
  }

  private static final Object NO_MATCH = new Object();

  /** The Java object served. */
  Object wrapped;

  /** The execution context calls on this object run in. */
  Object threadContext;

  /** Collections that serve an interface for the wrapped object, by IID (see addIntermediary). */
  Hashtable enumerators = new Hashtable();

  /** Connection points, by the IID of their event interface. */
  Hashtable connectionPoints = new Hashtable();

  /** -1: expired; 0: not counting; else the time at which the object expires. */
  long countZeroTime;

  /** When this object is an event sink: the IID whose DISPIDs incoming events use. */
  private Object listener;

  /** DISPID n names names[n - 1]; sorted. */
  private String[] names;

  ObjectProxy(Object target, Object ctx)
  {
    wrapped = target;
    threadContext = ctx;
  }

  /** Drops the reference that kept an idle object exported. */
  abstract void releaseRefCount();

  Object getTarget()
  {
    return wrapped;
  }

  /** Called when the idle time is over. */
  void expire()
  {
    releaseRefCount();
  }

  /** Makes this (sink) object take incoming DISPIDs as those of the event interface listener, or its own when null. */
  void setListener(Object listener)
  {
    this.listener = listener;
  }

  /** The Java name of an IID: the class registered for it, else the IID itself. */
  static String nameFor(Uuid iid)
  {
    String name = (String)ComConstants.uuidsToNames.get(iid);
    return name != null ? name : iid.toString();
  }

  /** The class of the given name, or null if there is none. */
  Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
    catch (LinkageError e)
    {
      return null;
    }
  }

  /** Loads the generated class of the interface iid, whose loading registers its InterfaceDesc. */
  void loadInterface(Uuid iid)
  {
    if (InterfaceDesc.forIid(iid) == null)
      loadClass(GENERATED_PREFIX + iid.toString().replace('-', '_') + GENERATED_SUFFIX);
  }

  /** The parameter types of a listener method that takes instances of cls. */
  Class[] paramSignature(Class cls)
  {
    return cls == null ? null : new Class[] { cls };
  }

  /**
   * The wrapped object's method that adds a listener: one whose listener type takes the single
   * type of signature, or, without a signature, whose listener type has the given name.
   */
  Method findAddListenerMethod(String listenerName, Class[] signature)
  {
    EventSetDescriptor[] sets = eventSets();
    for (int i = 0; i < sets.length; i++)
    {
      Class type = sets[i].getListenerType();
      if (signature != null ? type.isAssignableFrom(signature[0]) : type.getName().equals(listenerName))
        return sets[i].getAddListenerMethod();
    }
    return null;
  }

  /** The method that removes the listeners the given method adds. */
  Method findRemoveListenerMethod(Method addMethod)
  {
    EventSetDescriptor[] sets = eventSets();
    for (int i = 0; i < sets.length; i++)
      if (sets[i].getAddListenerMethod().equals(addMethod))
        return sets[i].getRemoveListenerMethod();
    return null;
  }

  /** Makes the collection serve the interface iid for the wrapped object. */
  void addIntermediary(Uuid iid, Collectionable collection)
  {
    enumerators.put(iid, collection);
  }

  /** The DISPID of an (upper-case) name, or -1. */
  int getIdOfName(String name)
  {
    int index = Arrays.binarySearch(names(), name);
    return index < 0 ? -1 : index + 1;
  }

  /**
   * Calls the member with the given method number of an interface description on the wrapped
   * object, or on the collection that serves that interface for it.
   */
  Object invokeDescMethod(InterfaceDesc iDesc, int methodNumber, Object[] argv)
    throws AutomationException
  {
    MemberDesc mDesc = iDesc.getMember(methodNumber);
    Object target = enumerators.get(iDesc.iid);
    if (target == null)
      target = wrapped;

    try
    {
      if (mDesc.member == null)
        mDesc.resolve(iDesc.targetClass, false);

      if (!mDesc.isField)
        return ((Method)mDesc.member).invoke(target, argv);

      Field field = (Field)mDesc.member;
      if (argv.length == 0)
        return field.get(target);
      field.set(target, argv[0]);
      return null;
    }
    catch (NoSuchMethodException e)
    {
      throw new AutomationException(MEMBER_NOT_FOUND, e.toString());
    }
    catch (NoSuchFieldException e)
    {
      throw new AutomationException(MEMBER_NOT_FOUND, e.toString());
    }
    catch (IllegalAccessException e)
    {
      throw new AutomationException(EXCEPTION, e.toString());
    }
    catch (InvocationTargetException e)
    {
      throw targetException(e);
    }
  }

  /**
   * IDispatch::Invoke by reflection: finds the bean property or public method for dispId that
   * takes the arguments, calls it and returns its value (null for a void method).
   */
  Variant performIDispatchInvoke(int dispId, long wFlags, Variant[] args)
    throws IOException
  {
    if (dispId == DISPID_NEWENUM)
    {
      Variant enumVariant = _CollectionProxy.createEnumVariant(wrapped);
      if (enumVariant == null)
        throw new AutomationException(MEMBER_NOT_FOUND);
      return enumVariant;
    }

    String name = nameOf(dispId);
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++)
      values[i] = args[i] == null ? null : args[i].getVARIANT();

    Method method = null;
    Object[] callArgs = null;

    PropertyDescriptor property = property(name);
    if (property != null)
    {
      if ((wFlags & (DISPATCH_PROPERTYPUT | DISPATCH_PROPERTYPUTREF)) != 0 && values.length == 1)
        method = property.getWriteMethod();
      else
      if ((wFlags & DISPATCH_PROPERTYGET) != 0 && values.length == 0)
        method = property.getReadMethod();
      callArgs = method == null ? null : coerceAll(values, method.getParameterTypes());
      if (callArgs == null)
        method = null;
    }

    boolean named = property != null;
    if (method == null)
    {
      Method[] methods = wrapped.getClass().getMethods();
      for (int i = 0; i < methods.length && method == null; i++)
        if (methods[i].getName().toUpperCase().equals(name))
        {
          named = true;
          if (methods[i].getParameterTypes().length != values.length)
            continue;
          callArgs = coerceAll(values, methods[i].getParameterTypes());
          if (callArgs != null)
            method = methods[i];
        }
    }

    if (method == null)
      throw new AutomationException(!named ? MEMBER_NOT_FOUND
        : hasArity(name, values.length) ? TYPE_MISMATCH : BAD_PARAM_COUNT);

    Object result;
    try
    {
      result = method.invoke(wrapped, callArgs);
    }
    catch (IllegalAccessException e)
    {
      throw new AutomationException(EXCEPTION, e.toString());
    }
    catch (InvocationTargetException e)
    {
      throw targetException(e);
    }

    return method.getReturnType() == void.class ? null : new Variant(null, 12, result);
  }

  /** The upper-case member name of a DISPID: the event interface's member for a sink with a listener. */
  private String nameOf(int dispId)
    throws AutomationException
  {
    if (listener != null)
    {
      Uuid iid = listener instanceof Uuid ? (Uuid)listener : new Uuid(listener.toString());
      return InterfaceDesc.lookupMember(iid, dispId).name.toUpperCase();
    }

    String[] n = names();
    if (dispId < 1 || dispId > n.length)
      throw new AutomationException(MEMBER_NOT_FOUND);
    return n[dispId - 1];
  }

  /** True if some public method of that name takes that many arguments. */
  private boolean hasArity(String name, int count)
  {
    Method[] methods = wrapped.getClass().getMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().toUpperCase().equals(name) && methods[i].getParameterTypes().length == count)
        return true;
    return false;
  }

  private synchronized String[] names()
  {
    if (names == null)
    {
      TreeSet set = new TreeSet();
      Method[] methods = wrapped.getClass().getMethods();
      for (int i = 0; i < methods.length; i++)
        set.add(methods[i].getName().toUpperCase());
      PropertyDescriptor[] properties = properties();
      for (int i = 0; i < properties.length; i++)
        set.add(properties[i].getName().toUpperCase());
      names = (String[])set.toArray(new String[set.size()]);
    }
    return names;
  }

  private PropertyDescriptor property(String name)
  {
    PropertyDescriptor[] properties = properties();
    for (int i = 0; i < properties.length; i++)
      if (properties[i].getName().toUpperCase().equals(name))
        return properties[i];
    return null;
  }

  private PropertyDescriptor[] properties()
  {
    try
    {
      return Introspector.getBeanInfo(wrapped.getClass()).getPropertyDescriptors();
    }
    catch (IntrospectionException e)
    {
      return new PropertyDescriptor[0];
    }
  }

  private EventSetDescriptor[] eventSets()
  {
    try
    {
      return Introspector.getBeanInfo(wrapped.getClass()).getEventSetDescriptors();
    }
    catch (IntrospectionException e)
    {
      return new EventSetDescriptor[0];
    }
  }

  /** The AutomationException a called method threw, else DISP_E_EXCEPTION describing what it threw. */
  private static AutomationException targetException(InvocationTargetException e)
  {
    Throwable t = e.getTargetException();
    if (t instanceof AutomationException)
      return (AutomationException)t;
    return new AutomationException(EXCEPTION, t.toString());
  }

  /** The values converted to the parameter types, or null if one does not convert. */
  private static Object[] coerceAll(Object[] values, Class[] types)
  {
    Object[] result = new Object[values.length];
    for (int i = 0; i < values.length; i++)
    {
      result[i] = coerce(values[i], types[i]);
      if (result[i] == NO_MATCH)
        return null;
    }
    return result;
  }

  /** A COM value as a Java parameter of the given type, or NO_MATCH. */
  private static Object coerce(Object value, Class type)
  {
    Class target = type.isPrimitive() ? boxed(type) : type;

    if (value instanceof Variant && !target.isInstance(value)) // missing optional argument
      return type.isPrimitive() ? NO_MATCH : null;
    if (value == null)
      return type.isPrimitive() ? NO_MATCH : null;
    if (target.isInstance(value))
      return value;

    if (value instanceof Number)
    {
      Number n = (Number)value;
      if (target == Integer.class) return new Integer(n.intValue());
      if (target == Short.class) return new Short(n.shortValue());
      if (target == Byte.class) return new Byte(n.byteValue());
      if (target == Long.class) return new Long(n.longValue());
      if (target == Float.class) return new Float(n.floatValue());
      if (target == Double.class) return new Double(n.doubleValue());
      if (target == Character.class) return new Character((char)n.intValue());
      if (target == Boolean.class) return Boolean.valueOf(n.intValue() != 0);
    }
    if (target == String.class)
      return value.toString();
    if (target.isArray() && value.getClass().isArray())
      return Variant.coerceArray(value, target.getComponentType());
    return NO_MATCH;
  }

  private static Class boxed(Class primitive)
  {
    if (primitive == int.class) return Integer.class;
    if (primitive == short.class) return Short.class;
    if (primitive == byte.class) return Byte.class;
    if (primitive == long.class) return Long.class;
    if (primitive == float.class) return Float.class;
    if (primitive == double.class) return Double.class;
    if (primitive == char.class) return Character.class;
    return Boolean.class;
  }
}
