/*
 * Bridges a WebView page to the public static methods of a Java class. Once a page reports full
 * progress, a script is loaded that defines a window object of the given name with one function
 * per static method name. Calling such a function sends {method, types, args} through prompt().
 * onJsPrompt answers with the JSON built by call(), where values() matches the page's argument
 * types to a method whose first parameter is the WebView. Page functions passed as arguments are
 * kept in the script's queue and reach Java as a JsCallback holding their queue index.
 */
package com.pelderex.imdt.jsinterface;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 页面加载完成后注入名为 name 的js对象，其函数经 prompt 把 {method, types, args} 传给 onJsPrompt，
 * 由此调用 cls 中第一个参数为 WebView、其余参数类型相符的 public static 方法，并把返回值答复页面
 */
public class InjectedChromeClient extends WebChromeClient {
    private final String mInjectedName;
    private final Class mInjectedClass;
    /**
     * True once the script is loaded for the current page. Progress below 100 clears it so the
     * next load injects again, and repeated 100 reports inject only once.
     */
    private boolean mInjected;

    public InjectedChromeClient(String name, Class cls) {
        mInjectedName = name;
        mInjectedClass = cls;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress < 100) {
            mInjected = false;
        } else if (!mInjected) {
            mInjected = true;
            view.loadUrl("javascript:" + script());
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The prompt dialog is never shown: confirm hands the JSON string back as prompt()'s
        // return value, the script parses it and returns its result field, and returning true
        // marks the prompt as handled.
        result.confirm(call(view, message));
        return true;
    }

    // 页面端：函数参数存入 queue，以其序号传递；callback(序号, 参数) 回调该函数
    private String script() {
        // The LinkedHashSet keeps one JS function per name, so overloads share one function; which
        // overload runs is decided later in call() by matching the argument types.
        Set<String> names = new LinkedHashSet<>();
        for (Method method : mInjectedClass.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                names.add(method.getName());
            }
        }
        // The script returns early when window.<name> already exists. Each argument's typeof is
        // sent as its type, and a function argument is pushed into queue and replaced by its
        // index: the page's first function becomes 0, and callback(0, args) later applies it with
        // window as this.
        StringBuilder js = new StringBuilder("(function(){if(window." + mInjectedName + ")return;var o={queue:[]};"
                + "o.call=function(m,a){var t=[],v=[];for(var i=0;i<a.length;i++){var x=a[i],y=typeof x;"
                + "if(y=='function'){x=o.queue.push(x)-1;}t.push(y);v.push(x);}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:m,types:t,args:v})));return r.result;};"
                + "o.callback=function(i,a){var f=o.queue[i];if(f)f.apply(window,a);};");
        for (String name : names) {
            js.append("o.").append(name).append("=function(){return o.call('").append(name).append("',arguments);};");
        }
        return js.append("window.").append(mInjectedName).append("=o;})()").toString();
    }

    private String call(WebView view, String message) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject call = new JSONObject(message);
            String name = call.getString("method");
            JSONArray types = call.getJSONArray("types");
            JSONArray args = call.getJSONArray("args");
            // Tries each public static method with the requested name in getMethods order; the
            // first one values() accepts is invoked, so among overloads with the same parameter
            // shapes the earlier one wins.
            for (Method method : mInjectedClass.getMethods()) {
                Object[] values = method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                        ? values(view, method.getParameterTypes(), types, args) : null;
                if (values != null) {
                    return answer.put("code", 200).put("result", JSONObject.wrap(method.invoke(null, values))).toString();
                }
            }
            // When no method matched, the answer is code 500 with the name and the types array
            // appended, e.g. "no method add["number","string"]".
            answer.put("code", 500).put("result", "no method " + name + types);
        } catch (Exception e) {
            Log.e("InjectedChromeClient", "call " + message + " failed", e);
            try {
                // Reflection wraps an exception thrown by the invoked method, so its cause is
                // reported when present; otherwise the exception itself is reported, e.g. a
                // malformed message.
                answer.put("code", 500).put("result", String.valueOf(e.getCause() != null ? e.getCause() : e));
            } catch (JSONException ignored) {
            }
        }
        return answer.toString();
    }

    // 参数类型相符时给出调用参数，否则 null
    private Object[] values(WebView view, Class<?>[] params, JSONArray types, JSONArray args) throws JSONException {
        // The page must send one argument fewer than the method has parameters, with WebView
        // first: o.add(1, 2) needs add(WebView, x, y). A method without parameters fails the
        // length test before params[0] is read.
        if (params.length != types.length() + 1 || params[0] != WebView.class) {
            return null;
        }
        Object[] values = new Object[params.length];
        values[0] = view;
        for (int i = 0; i < types.length(); i++) {
            Class<?> paramType = params[i + 1];
            Object arg = args.get(i);
            switch (types.getString(i)) {
                case "string":
                    values[i + 1] = arg;
                    if (paramType != String.class) return null;
                    break;
                case "number":
                    // JSON numbers arrive as Integer, Long or Double depending on their text, and
                    // are converted to the parameter: 2.7 for an int parameter becomes 2. Any
                    // other numeric parameter type, such as float, is rejected. A NaN sent by the
                    // page becomes JSON null, the cast fails, and call() answers 500.
                    Number n = (Number) arg;
                    values[i + 1] = paramType == int.class || paramType == Integer.class ? (Object) n.intValue()
                            : paramType == long.class || paramType == Long.class ? (Object) n.longValue()
                            : paramType == double.class || paramType == Double.class ? (Object) n.doubleValue() : null;
                    if (values[i + 1] == null) return null;
                    break;
                case "boolean":
                    values[i + 1] = arg;
                    if (paramType != boolean.class && paramType != Boolean.class) return null;
                    break;
                case "object":
                    // typeof also reports "object" for null and for arrays; those arrive as JSON
                    // null or JSONArray and are passed as null.
                    values[i + 1] = arg instanceof JSONObject ? arg : null;
                    if (paramType != JSONObject.class) return null;
                    break;
                case "function":
                    // For a function, the page sent its queue index in place of the value, so
                    // getInt reads that index.
                    values[i + 1] = new JsCallback(view, mInjectedName, args.getInt(i));
                    if (paramType != JsCallback.class) return null;
                    break;
                default:
                    return null;
            }
        }
        return values;
    }
}
