/*
 * Adapts a Jetty AbstractHandler so that its behaviour comes from Clojure functions kept in one
 * persistent map keyed by method name. Each override reads the map when it is called. If a
 * function is found, it is invoked with this instance first and then the method's own arguments,
 * and its result is converted to the Java return type; if not, the superclass runs. The map is the
 * only shared state: __initClojureFnMappings installs it, __updateClojureFnMappings extends it,
 * and all the overrides read it. Requests arrive through handle, which has no superclass body to
 * fall back on.
 */
package ring.adapter.jetty.proxy$org.eclipse.jetty.server.handler;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.LifeCycle;

/*
 * Clojure proxy: each method calls the function mapped under its name,
 * falling back to the superclass when no function is mapped.
 */
public class AbstractHandler$ff19274a
  extends AbstractHandler
  implements IProxy
{
  /**
   * Replaced as a whole, never mutated, and volatile so a map swapped in on one thread is seen by
   * overrides on other threads without locking. It is null until initialised; RT.get on a null map
   * yields null, so before then every override except handle uses the superclass.
   */
  private volatile IPersistentMap __clojureFnMap;
  
  /**
   * Discards any earlier mappings, so after this only the keys in the given map are overridden.
   */
  public void __initClojureFnMappings(IPersistentMap mappings)
  {
    __clojureFnMap = mappings;
  }
  
  public void __updateClojureFnMappings(IPersistentMap mappings)
  {
    // Consing a map onto a persistent map adds each of its entries, adding new keys and replacing
    // existing ones: {"handle" f} followed by {"handle" g, "doStart" h} leaves handle→g and
    // doStart→h. The field must already be set, since cons on null throws NullPointerException.
    __clojureFnMap = (IPersistentMap)__clojureFnMap.cons(mappings);
  }
  
  public IPersistentMap __getClojureFnMappings()
  {
    // Returns the current immutable map itself, so callers cannot change the proxy's behaviour
    // through it.
    return __clojureFnMap;
  }
  
  public boolean contains(Object bean)
  {
    // The lookup happens on every call, so a mapping added later takes effect on the next call
    // without rebuilding the proxy.
    Object fn = RT.get(__clojureFnMap, "contains");
    // The function must return a java.lang.Boolean: nil fails in booleanValue with
    // NullPointerException, and any other type fails the cast.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, bean)).booleanValue() : super.contains(bean);
  }
  
  public boolean isStarted()
  {
    Object fn = RT.get(__clojureFnMap, "isStarted");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isStarted();
  }
  
  public void addLifeCycleListener(LifeCycle.Listener listener)
  {
    Object fn = RT.get(__clojureFnMap, "addLifeCycleListener");
    if (fn != null) {
      ((IFn)fn).invoke(this, listener);
    } else {
      super.addLifeCycleListener(listener);
    }
  }
  
  public int hashCode()
  {
    Object fn = RT.get(__clojureFnMap, "hashCode");
    // Any Number is accepted and narrowed with intValue, so Long 42 gives 42, while values outside
    // int range wrap.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }
  
  public void unmanage(Object bean)
  {
    Object fn = RT.get(__clojureFnMap, "unmanage");
    if (fn != null) {
      ((IFn)fn).invoke(this, bean);
    } else {
      super.unmanage(bean);
    }
  }
  
  public boolean addBean(Object bean)
  {
    // Both addBean overloads share the "addBean" key, so one function must accept both arities,
    // (this, bean) and (this, bean, managed).
    Object fn = RT.get(__clojureFnMap, "addBean");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, bean)).booleanValue() : super.addBean(bean);
  }
  
  public boolean addBean(Object bean, boolean managed)
  {
    Object fn = RT.get(__clojureFnMap, "addBean");
    // The primitive flag is boxed to the shared Boolean constants because IFn.invoke takes only
    // objects.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, bean, managed ? Boolean.TRUE : Boolean.FALSE)).booleanValue() : super.addBean(bean, managed);
  }
  
  public Collection getBeans()
  {
    Object fn = RT.get(__clojureFnMap, "getBeans");
    // The function must return a Collection or nil; nil passes the cast and is returned as null.
    return fn != null ? (Collection)((IFn)fn).invoke(this) : super.getBeans();
  }
  
  public void doStart()
    throws Exception
  {
    // A mapped doStart replaces the superclass body rather than running beside it, so the
    // superclass start work is skipped unless the function does it itself; the same holds for
    // doStop.
    Object fn = RT.get(__clojureFnMap, "doStart");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.doStart();
    }
  }
  
  public void getContainedBeans(Class type, Collection beans)
  {
    // Shares the "getContainedBeans" key with the one-argument overload below, so the function
    // must accept both (this, type, beans) and (this, type).
    Object fn = RT.get(__clojureFnMap, "getContainedBeans");
    if (fn != null) {
      ((IFn)fn).invoke(this, type, beans);
    } else {
      super.getContainedBeans(type, beans);
    }
  }
  
  public void stop(LifeCycle lifeCycle)
    throws Exception
  {
    Object fn = RT.get(__clojureFnMap, "stop");
    // This stop takes a LifeCycle, so the "stop" function is called as (this, lifeCycle); the
    // no-argument stop is not overridden here and stays with the superclass.
    if (fn != null) {
      ((IFn)fn).invoke(this, lifeCycle);
    } else {
      super.stop(lifeCycle);
    }
  }
  
  public void addEventListener(Container.Listener listener)
  {
    Object fn = RT.get(__clojureFnMap, "addEventListener");
    if (fn != null) {
      ((IFn)fn).invoke(this, listener);
    } else {
      super.addEventListener(listener);
    }
  }
  
  public void start(LifeCycle lifeCycle)
    throws Exception
  {
    Object fn = RT.get(__clojureFnMap, "start");
    if (fn != null) {
      ((IFn)fn).invoke(this, lifeCycle);
    } else {
      super.start(lifeCycle);
    }
  }
  
  public void removeLifeCycleListener(LifeCycle.Listener listener)
  {
    Object fn = RT.get(__clojureFnMap, "removeLifeCycleListener");
    if (fn != null) {
      ((IFn)fn).invoke(this, listener);
    } else {
      super.removeLifeCycleListener(listener);
    }
  }
  
  public boolean isStarting()
  {
    Object fn = RT.get(__clojureFnMap, "isStarting");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isStarting();
  }
  
  public boolean isFailed()
  {
    Object fn = RT.get(__clojureFnMap, "isFailed");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isFailed();
  }
  
  public boolean isStopped()
  {
    Object fn = RT.get(__clojureFnMap, "isStopped");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isStopped();
  }
  
  public boolean removeBean(Object bean)
  {
    Object fn = RT.get(__clojureFnMap, "removeBean");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, bean)).booleanValue() : super.removeBean(bean);
  }
  
  public void dump(Appendable out)
    throws IOException
  {
    Object fn = RT.get(__clojureFnMap, "dump");
    if (fn != null) {
      ((IFn)fn).invoke(this, out);
    } else {
      super.dump(out);
    }
  }
  
  public void dumpThis(Appendable out)
    throws IOException
  {
    Object fn = RT.get(__clojureFnMap, "dumpThis");
    if (fn != null) {
      ((IFn)fn).invoke(this, out);
    } else {
      super.dumpThis(out);
    }
  }
  
  public void updateBean(Object oldBean, Object newBean, boolean managed)
  {
    Object fn = RT.get(__clojureFnMap, "updateBean");
    // Shares the "updateBean" key with the two-argument overload further down; this arity adds the
    // managed flag as a boxed Boolean.
    if (fn != null) {
      ((IFn)fn).invoke(this, oldBean, newBean, managed ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.updateBean(oldBean, newBean, managed);
    }
  }
  
  public void setStopTimeout(long timeout)
  {
    Object fn = RT.get(__clojureFnMap, "setStopTimeout");
    // The long is boxed with Numbers.num before the call, so 5000 reaches the function as Long
    // 5000.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(timeout));
    } else {
      super.setStopTimeout(timeout);
    }
  }
  
  public String dump()
  {
    // Three dump overloads share the "dump" key, with arities (this), (this, out) and (this, out,
    // indent); only this one uses the return value, which must be a String or nil.
    Object fn = RT.get(__clojureFnMap, "dump");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.dump();
  }
  
  public boolean equals(Object other)
  {
    // The function receives other unchanged, including null.
    Object fn = RT.get(__clojureFnMap, "equals");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public void removeEventListener(Container.Listener listener)
  {
    Object fn = RT.get(__clojureFnMap, "removeEventListener");
    if (fn != null) {
      ((IFn)fn).invoke(this, listener);
    } else {
      super.removeEventListener(listener);
    }
  }
  
  public Object getBean(Class type)
  {
    Object fn = RT.get(__clojureFnMap, "getBean");
    // The result is returned with no cast, so the caller gets whatever the function produced.
    return fn != null ? ((IFn)fn).invoke(this, type) : super.getBean(type);
  }
  
  public void setServer(Server server)
  {
    Object fn = RT.get(__clojureFnMap, "setServer");
    if (fn != null) {
      ((IFn)fn).invoke(this, server);
    } else {
      super.setServer(server);
    }
  }
  
  public long getStopTimeout()
  {
    Object fn = RT.get(__clojureFnMap, "getStopTimeout");
    // Narrowed with longValue, so an Integer or Double result is also accepted.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).longValue() : super.getStopTimeout();
  }
  
  public String getState()
  {
    Object fn = RT.get(__clojureFnMap, "getState");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getState();
  }
  
  public void dumpStdErr()
  {
    Object fn = RT.get(__clojureFnMap, "dumpStdErr");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.dumpStdErr();
    }
  }
  
  public void dump(Appendable out, String indent)
    throws IOException
  {
    Object fn = RT.get(__clojureFnMap, "dump");
    if (fn != null) {
      ((IFn)fn).invoke(this, out, indent);
    } else {
      super.dump(out, indent);
    }
  }
  
  public void dumpBeans(Appendable out, String indent, Collection... collections)
    throws IOException
  {
    Object fn = RT.get(__clojureFnMap, "dumpBeans");
    // The varargs parameter reaches the function as one Collection array argument and is not
    // spread into separate arguments.
    if (fn != null) {
      ((IFn)fn).invoke(this, out, indent, collections);
    } else {
      super.dumpBeans(out, indent, collections);
    }
  }
  
  public Server getServer()
  {
    Object fn = RT.get(__clojureFnMap, "getServer");
    // The function must return a Server or nil, or the cast throws ClassCastException.
    return fn != null ? (Server)((IFn)fn).invoke(this) : super.getServer();
  }
  
  public boolean isStopping()
  {
    Object fn = RT.get(__clojureFnMap, "isStopping");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isStopping();
  }
  
  public void doStop()
    throws Exception
  {
    Object fn = RT.get(__clojureFnMap, "doStop");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.doStop();
    }
  }
  
  public void destroy()
  {
    Object fn = RT.get(__clojureFnMap, "destroy");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.destroy();
    }
  }
  
  public void removeBeans()
  {
    Object fn = RT.get(__clojureFnMap, "removeBeans");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.removeBeans();
    }
  }
  
  public boolean isRunning()
  {
    Object fn = RT.get(__clojureFnMap, "isRunning");
    // Like the other state queries, the result must be a Boolean, and the superclass state is not
    // consulted once a function is mapped.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isRunning();
  }
  
  public void doError(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Object fn = RT.get(__clojureFnMap, "doError");
    if (fn != null) {
      ((IFn)fn).invoke(this, target, baseRequest, request, response);
    } else {
      super.doError(target, baseRequest, request, response);
    }
  }
  
  public void setBeans(Collection beans)
  {
    Object fn = RT.get(__clojureFnMap, "setBeans");
    if (fn != null) {
      ((IFn)fn).invoke(this, beans);
    } else {
      super.setBeans(beans);
    }
  }
  
  public Collection getContainedBeans(Class type)
  {
    Object fn = RT.get(__clojureFnMap, "getContainedBeans");
    // The function must return a Collection or nil, because the result is cast before it is
    // returned.
    return fn != null ? (Collection)((IFn)fn).invoke(this, type) : super.getContainedBeans(type);
  }
  
  public void updateBeans(Object[] oldBeans, Object[] newBeans)
  {
    Object fn = RT.get(__clojureFnMap, "updateBeans");
    // Both arrays are passed as they are, as Java arrays, not converted to Clojure sequences.
    if (fn != null) {
      ((IFn)fn).invoke(this, oldBeans, newBeans);
    } else {
      super.updateBeans(oldBeans, newBeans);
    }
  }
  
  public void manage(Object bean)
  {
    Object fn = RT.get(__clojureFnMap, "manage");
    if (fn != null) {
      ((IFn)fn).invoke(this, bean);
    } else {
      super.manage(bean);
    }
  }
  
  public boolean isManaged(Object bean)
  {
    Object fn = RT.get(__clojureFnMap, "isManaged");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, bean)).booleanValue() : super.isManaged(bean);
  }
  
  public void addManaged(LifeCycle lifeCycle)
  {
    Object fn = RT.get(__clojureFnMap, "addManaged");
    if (fn != null) {
      ((IFn)fn).invoke(this, lifeCycle);
    } else {
      super.addManaged(lifeCycle);
    }
  }
  
  public Object clone()
    throws CloneNotSupportedException
  {
    Object fn = RT.get(__clojureFnMap, "clone");
    // The function's result is returned uncast, so a mapped clone may return any object.
    return fn != null ? ((IFn)fn).invoke(this) : super.clone();
  }
  
  public Collection getBeans(Class type)
  {
    Object fn = RT.get(__clojureFnMap, "getBeans");
    return fn != null ? (Collection)((IFn)fn).invoke(this, type) : super.getBeans(type);
  }
  
  public String toString()
  {
    Object fn = RT.get(__clojureFnMap, "toString");
    // The function must return a String or nil, or the cast throws ClassCastException.
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }
  
  public void updateBean(Object oldBean, Object newBean)
  {
    // Called with only (this, oldBean, newBean), so the shared "updateBean" function must also
    // accept this shorter arity.
    Object fn = RT.get(__clojureFnMap, "updateBean");
    if (fn != null) {
      ((IFn)fn).invoke(this, oldBean, newBean);
    } else {
      super.updateBean(oldBean, newBean);
    }
  }
  
  // Abstract in the superclass, so there is nothing to fall back to.
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Object fn = RT.get(__clojureFnMap, "handle");
    if (fn != null)
    {
      ((IFn)fn).invoke(this, target, baseRequest, request, response);
      // Returning here means the exception below is thrown only when no "handle" mapping exists.
      return;
    }
    // Also thrown for every request that arrives before __initClojureFnMappings, because the
    // lookup on a null map yields null.
    throw new UnsupportedOperationException("handle");
  }
}
