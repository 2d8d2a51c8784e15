/*
 * Android Auto entry point: each session opens an AutoScreen, and hosts are checked against a
 * sample allowlist unless the app is debuggable.
 */
package jp.lanvara.auto;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.validation.HostValidator;

public class LanvaraAutoService extends CarAppService {
  @Override public Session onCreateSession(SessionInfo sessionInfo){return new AutoSession();}
  @Override public HostValidator createHostValidator(){
    // Debuggable builds accept any host, so the car app can be tested without an allowlisted host.
    if((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0) return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    return new HostValidator.Builder(getApplicationContext()).addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build();
  }
  public static final class AutoSession extends Session { @Override public Screen onCreateScreen(Intent intent){return new AutoScreen(getCarContext());} }
}
