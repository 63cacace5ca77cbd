/*
 * Base for HTTP response handlers: setRoot converts the raw response text into the handler's type
 * argument T and stores it in jsonRoot for run to read.
 */
package com.syvovik.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

//class for HTTP response handler.
public abstract class HttpResponseRunnable<T> implements Runnable {
  public T jsonRoot;
  /** Allows exceptions to be passed through the HttpResponseRunnable object */
  public Exception exception = null;

  public void setRoot(String root) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, SecurityException, NoSuchMethodException {
      // Works only for a subclass that fixes T directly, such as an anonymous
      // HttpResponseRunnable<JSONObject>. There T resolves to JSONObject, which is built through
      // its String constructor. For any other subclass, jsonRoot is left unchanged.
      Type type = this.getClass().getGenericSuperclass();
      if (type instanceof ParameterizedType) {
          ParameterizedType paramType = (ParameterizedType) type;
          Class tClass = (Class<T>) paramType.getActualTypeArguments()[0];
          jsonRoot =  (T)tClass.newInstance();
          Constructor ct = tClass.getConstructor(String.class);
          jsonRoot = (T) ct.newInstance(root);
      }
    }

}
