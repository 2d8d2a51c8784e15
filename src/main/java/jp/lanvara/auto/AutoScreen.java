/*
 * Shows the phone's navigation state on an Android Auto screen, kept as a JSON string in latest.
 * That string starts as a snapshot from OnlineNavService and is replaced by pushed updates, which
 * arrive only while the screen is resumed. When the state reads active, a navigation template
 * offers recentre and stop actions. Otherwise a list offers starting a saved route or refreshing.
 * Each applied update rebuilds the template and repaints the car surface, where the route is drawn
 * at a pinch-adjusted zoom.
 */
package jp.lanvara.auto;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import jp.lanvara.offline.OnlineNavService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoScreen extends Screen implements OnlineNavService.Listener {
  /**
   * Pushed updates are posted here, so the rebuild and repaint run on the main looper.
   */
  private final Handler ui=new Handler(Looper.getMainLooper());
  /**
   * revision starts at -1. A first push carrying routeVersion 3 differs from it and triggers a
   * snapshot refetch. A push without routeVersion reads as -1, matches, and is merged with the
   * stored route instead.
   */
  private volatile String latest; private volatile SurfaceContainer surface; private volatile long revision=-1;
  /**
   * Multiplies the scale that fits the whole route on screen. Pinching keeps it within 0.4 to 10,
   * so zoom 8 with scaleFactor 1.5 gives 12, clamped to 10. Recentre resets it to 1.
   */
  private float zoom=1f;

  public AutoScreen(CarContext carContext){super(carContext);
    // Ties listener registration to the lifecycle, so no updates are applied or drawn while the
    // screen is paused.
    getLifecycle().addObserver(new DefaultLifecycleObserver(){public void onResume(LifecycleOwner owner){OnlineNavService.addListener(AutoScreen.this);}public void onPause(LifecycleOwner owner){OnlineNavService.removeListener(AutoScreen.this);}});
    // The surface is cleared on destroy so drawSurface stops drawing. A surface becoming available
    // or a pinch triggers an immediate repaint.
    getCarContext().getCarService(AppManager.class).setSurfaceCallback(new SurfaceCallback(){public void onSurfaceAvailable(SurfaceContainer container){surface=container;drawSurface();}public void onSurfaceDestroyed(SurfaceContainer container){surface=null;}public void onScale(float fx,float fy,float scaleFactor){zoom=Math.max(.4f,Math.min(10f,zoom*scaleFactor));drawSurface();}});
    // If the snapshot fails, latest stays null, which shows the idle list and draws nothing until
    // an update arrives.
    try{latest=OnlineNavService.snapshot();}catch(Exception e){latest=null;}
  }
  /**
   * The pushed JSON is used directly only when its routeVersion matches the last one seen, with the
   * route kept from the state before, as the pushed JSON carries none. A new version refetches the
   * whole snapshot. Parse failures drop the update silently.
   */
  public void changed(String json){ui.post(()->{try{JSONObject o=new JSONObject(json);if(o.optLong("routeVersion",-1)!=revision){revision=o.optLong("routeVersion",-1);o=new JSONObject(OnlineNavService.snapshot());}else if(latest!=null)o.put("route",new JSONObject(latest).optJSONObject("route"));latest=o.toString();invalidate();drawSurface();}catch(Exception e){}});}

  /**
   * Chooses the template from the state's "active" flag. Unparsable JSON counts as inactive.
   */
  @Override public Template onGetTemplate(){
    boolean active=false; try{active=latest!=null&&new JSONObject(latest).optBoolean("active");}catch(Exception e){}
    // Stop sends the STOP action and asks for a rebuild. The list appears only once latest no
    // longer reports active.
    if(active) return new NavigationTemplate.Builder().setActionStrip(new ActionStrip.Builder().addAction(new Action.Builder().setTitle("再中央").setOnClickListener(()->{zoom=1;drawSurface();}).build()).addAction(new Action.Builder().setTitle("案内終了").setOnClickListener(()->{OnlineNavService.action(getCarContext(),"STOP");invalidate();}).build()).build()).build();
    // The start row is offered only when the route file saved by the phone app exists on this
    // device.
    boolean saved=OnlineNavService.file(getCarContext()).exists(); ItemList.Builder list=new ItemList.Builder();
    // Starting the foreground service can throw. In that case a toast asks the user to start
    // navigation on the phone once first.
    if(saved) list.addItem(new Row.Builder().setTitle("保存した経路でナビ開始").addText("スマホで決めた行き先の案内を車の画面に表示").setOnClickListener(()->{try{getCarContext().startForegroundService(new Intent(getCarContext(),OnlineNavService.class).setAction("START"));invalidate();}catch(Exception e){Toast.makeText(getCarContext(),"スマホ画面で一度ナビを開始してください",Toast.LENGTH_LONG).show();}}).build());
    else list.addItem(new Row.Builder().setTitle("スマホで行き先を決めてください").addText("スマホのよりみちアプリでナビを開始すると、この画面に表示されます").build());
    // Refresh only rebuilds the template, which rereads the saved file and latest. It does not
    // fetch a new snapshot.
    list.addItem(new Row.Builder().setTitle("状態を更新").setOnClickListener(()->invalidate()).build());
    return new ListTemplate.Builder().setSingleList(list.build()).setTitle("よりみちナビ · Android Auto").setHeaderAction(Action.APP_ICON).build();
  }

  /**
   * Draws nothing without a surface or state. Scales sizes by dpi/160, floored at 1, so 320 dpi
   * gives 2 and 120 dpi gives 1. The canvas is unlocked in finally, so a drawing error cannot
   * leave the surface locked, and all exceptions are dropped.
   */
  private void drawSurface(){try{SurfaceContainer s=surface;Canvas c;if(s==null||s.getSurface()==null||latest==null)return;c=s.getSurface().lockCanvas(null);if(c==null)return;try{draw(c,Math.max(1f,s.getDpi()/160f));}finally{try{s.getSurface().unlockCanvasAndPost(c);}catch(Exception ignored){}}}catch(Exception e){} }

  // Draws the route centred on the current position; 111320/111195 are metres per degree of longitude/latitude.
  private void draw(Canvas c,float d){int w=c.getWidth(),h=c.getHeight();c.drawColor(Color.rgb(14,62,48));Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);try{JSONObject st=new JSONObject(latest);JSONArray pts=st.optJSONObject("route")==null?null:st.optJSONObject("route").optJSONArray("points");if(pts==null||pts.length()<2){p.setColor(Color.WHITE);p.setTextSize(38*d);c.drawText("ナビを開始してください",30*d,h/2f,p);return;}double lat0=st.optJSONObject("position")!=null?st.optJSONObject("position").optDouble("lat"):pts.getJSONObject(0).getDouble("lat"),lng0=st.optJSONObject("position")!=null?st.optJSONObject("position").optDouble("lng"):pts.getJSONObject(0).getDouble("lng");double minLat=90,maxLat=-90,minLng=180,maxLng=-180;for(int i=0;i<pts.length();i++){JSONObject q=pts.getJSONObject(i);double la=q.getDouble("lat"),lo=q.getDouble("lng");if(la<minLat)minLat=la;if(la>maxLat)maxLat=la;if(lo<minLng)minLng=lo;if(lo>maxLng)maxLng=lo;}double spanLat=Math.max(.0001,maxLat-minLat)*1.25,spanLng=Math.max(.0001,maxLng-minLng)*1.25;double scale=Math.min(w/(spanLng*111320.0*Math.cos(Math.toRadians((minLat+maxLat)/2.0))),h/(spanLat*111195.0))*zoom;Path path=new Path();for(int i=0;i<pts.length();i++){JSONObject q=pts.getJSONObject(i);float x=(float)(w/2+(q.getDouble("lng")-lng0)*111320.0*Math.cos(Math.toRadians(lat0))*scale),y=(float)(h/2-(q.getDouble("lat")-lat0)*111195.0*scale);if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(16*d);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setColor(Color.WHITE);c.drawPath(path,p);p.setStrokeWidth(9*d);p.setColor(Color.rgb(15,157,120));c.drawPath(path,p);JSONObject end=pts.getJSONObject(pts.length()-1);p.setStyle(Paint.Style.FILL);p.setColor(Color.rgb(180,80,60));c.drawCircle((float)(w/2+(end.getDouble("lng")-lng0)*111320.0*Math.cos(Math.toRadians(lat0))*scale),(float)(h/2-(end.getDouble("lat")-lat0)*111195.0*scale),10*d,p);float cx=w/2f,cy=h/2f,ang=0;if(pts.length()>1){JSONObject q=pts.getJSONObject(1);float nx=(float)(w/2+(q.getDouble("lng")-lng0)*111320.0*Math.cos(Math.toRadians(lat0))*scale),ny=(float)(h/2-(q.getDouble("lat")-lat0)*111195.0*scale);ang=(float)Math.toDegrees(Math.atan2(nx-cx,-(ny-cy)));}c.save();c.rotate(ang,cx,cy);Path t=new Path();t.moveTo(cx,cy-16*d);t.lineTo(cx-11*d,cy+12*d);t.lineTo(cx+11*d,cy+12*d);t.close();p.setStyle(Paint.Style.FILL);p.setColor(Color.rgb(47,109,246));c.drawPath(t,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3*d);p.setColor(Color.WHITE);c.drawPath(t,p);c.restore();double rem=st.optDouble("remaining",-1);p.setStyle(Paint.Style.FILL);p.setColor(Color.WHITE);p.setTextSize(30*d);String text=st.optString("text","案内中");c.drawText(text,24*d,44*d,p);if(rem>=0){p.setShadowLayer(4,0,0,Color.BLACK);String dist=rem>=1000?String.format("%.1f km",rem/1000.0):String.format("%d m",(int)rem);p.setTextSize(42*d);c.drawText("残り "+dist,24*d,h-36*d,p);}}catch(Exception e){p.setColor(Color.WHITE);p.setTextSize(34*d);c.drawText("案内データを確認できません",24*d,h/2f,p);}}
}
