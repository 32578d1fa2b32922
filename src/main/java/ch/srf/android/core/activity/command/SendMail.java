/*
 * Builds an e-mail send Intent whose body, by default, is the support-mail template filled with
 * device, app and WebView details. Subject, recipient, attachments and chooser wrapping are set
 * through fluent setters and read only when the Intent is built at launch.
 */
package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.StringResource;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Activity command to send an e-mail.
 */
public class SendMail extends ActivityCommand {

  private StringResource subject;
  private Uri address;
  private Collection<Uri> attachments;
  private StringResource title;
  private boolean choosable;
  private StringResource template;

  public SendMail() {
    // The support template is the default body; passing null to template drops the body text
    // entirely.
    this.template = new StringResource(R.string.support_mail_template);
  }

  public SendMail address(Uri address) {
    this.address = address;
    return this;
  }

  public SendMail choosable(boolean choosable) {
    this.choosable = choosable;
    return this;
  }

  public SendMail template(StringResource template) {
    this.template = template;
    return this;
  }

  public SendMail subject(StringResource subject) {
    this.subject = subject;
    return this;
  }

  public SendMail title(StringResource title) {
    this.title = title;
    return this;
  }

  public SendMail attachments(Collection<Uri> attachments) {
    this.attachments = attachments;
    return this;
  }

  protected Intent buildIntent(Context context) {
    // SEND is used for a null or empty attachment list and SEND_MULTIPLE for one or more
    // attachments.
    Intent intent = new Intent(attachments == null || attachments.size() == 0 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject.compile(context));
    }

    if (template != null) {
      intent.putExtra(Intent.EXTRA_TEXT, generateSystemInfo(context));
    }

    intent.setType("message/rfc822");

    if (address != null) {
      // Every "mailto:" is removed from the Uri text, so a mailto Uri yields just the recipient;
      // EXTRA_EMAIL takes an array.
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address.toString().replace("mailto:", "") });
    }

    if (attachments != null) {
      // Also added for an empty, non-null collection, which then gives an empty stream list.
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(attachments));
    }

    // Without a title the chooser gets an empty string.
    String chooserTitle = title != null ? title.compile(context) : "";

    return choosable ? Intent.createChooser(intent, chooserTitle) : intent;
  }

  /**
   * Fills the template with device, app and WebView details; the values are passed by position, so
   * reordering them changes which template placeholder each one fills.
   */
  protected String generateSystemInfo(Context context) {
    // "---" stays in both WebView values when that package is not found on the device.
    String webViewPackageEnabled = "---";
    String webViewPackageVersionCode = "---";
    String webViewPackageName = "com.google.android.webview";
    try {
      PackageInfo webViewPackage = context.getPackageManager().getPackageInfo(webViewPackageName, PackageManager.GET_ACTIVITIES);
      webViewPackageVersionCode = webViewPackage.versionName;
      webViewPackageEnabled = String.valueOf(webViewPackage.applicationInfo.enabled);
    } catch (PackageManager.NameNotFoundException e) {
      LogHelper.log(this, LogHelper.WARN, "package not found - package: {0}", webViewPackageName);
    }

    String appVersionName = String.valueOf(Srf.Configuration.getVersionName());
    String appVersionCode = String.valueOf(Srf.Configuration.getVersionCode());

    return template.compile(context,
        android.os.Build.MODEL,
        android.os.Build.MANUFACTURER,
        android.os.Build.VERSION.RELEASE,
        String.valueOf(android.os.Build.VERSION.SDK_INT),
        AppUtil.getScreenWidth(),
        AppUtil.getScreenHeight(),
        AppUtil.getDeviceRamKb(context),
        appVersionName,
        appVersionCode,
        webViewPackageVersionCode,
        webViewPackageEnabled);

  }

}
