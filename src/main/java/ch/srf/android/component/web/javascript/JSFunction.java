/*
 * Wraps a named JavaScript function so it can be run in a WebView and its result passed back
 * through a Callback. execute builds a guarded javascript: URL with prepare and evaluates it with
 * this object as the ValueCallback. onReceiveValue then maps the returned string through
 * onMapResult, which subclasses override to produce T.
 */
package ch.srf.android.component.web.javascript;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.Compat;

import java.text.MessageFormat;

public abstract class JSFunction<T> implements ValueCallback<String> {

  private String functionName;
  private Object[] args;

  private Callback<T> callback;

  public JSFunction(String functionName) {
    this(functionName, null);
  }

  public JSFunction(@NonNull String functionName, @Nullable final Callback<T> callback, Object... args) {
    this.functionName = functionName;
    this.args = args;
    this.callback = callback;
  }

  public String getFunctionName() {
    return functionName;
  }

  public String prepare(Object... args) {

    String functionNameValidateScript = "true";

    // A dotted name such as "a.b.c" becomes "a && a.b && a.b.c", so each parent object is checked
    // before its member is read; a plain name keeps "true".
    final String[] parts = functionName.split("\\.");

    if (parts.length > 1) {
      String glue = "";

      functionNameValidateScript = "";
      for (String part : parts) {
        if (!TextUtils.isEmpty(functionNameValidateScript)) {
          functionNameValidateScript += " && ";
        }

        if (!TextUtils.isEmpty(glue)) {
          glue += ".";
        }

        glue += part;
        functionNameValidateScript += glue;
      }
    }

    // MessageFormat needs '' for a literal quote; arguments are comma-joined unquoted, so strings
    // must already be JavaScript literals.
    return MessageFormat.format(
      "javascript:{0} && typeof {1} === ''function'' ? " +
         "(typeof console === ''object'' && console.log(''Call function: {1}({2})'')) & {1}({2}) : " +
         "typeof console === ''object'' && console.warn(''Try to call an undefined function: {1}({2})'');",
      functionNameValidateScript, functionName, TextUtils.join(",", args)
    );
  }

  public void execute(WebView webView, Object... args) {
    // If fewer arguments are passed than were given to the constructor, the constructor's
    // arguments are used.
    final String javascript = prepare((args.length < this.args.length) ? this.args : args);

    if (javascript != null) {
      Compat.evaluateJavascript(webView, javascript, this);
    }
  }

  @Override
  public void onReceiveValue(String value) {

    if (callback != null) {
      // An empty string, null or the text "null" reaches the callback as null.
      callback.onSuccess((value != null) && (value.length() > 0) && !"null".equals(value) ? onMapResult(value) : null);
    }
  }

  protected T onMapResult(String value) {
    return (T) value;
  }
}
