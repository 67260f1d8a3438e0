/*
 * Builds every screen of a TV catalog app in code and moves focus between them for remote-control
 * navigation: sign-in, a home page, paged collections, title details, search, a live channel guide
 * and settings. Most screens are rebuilt from scratch by render(), which reads the screen and
 * paging fields and switches to one section builder; only title details are pushed onto a view
 * back stack. Network and disk work goes through async() on a single worker thread. Each call
 * takes a generation ticket, and a result is dropped on the main thread unless its ticket is still
 * current. Collection cover lookups run on a second worker and share one request per collection
 * URL. An offline preview mode swaps the session for built-in items and channels, and most loaders
 * check AppState.demo first.
 */
package app.pelrivex.androidtv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Catalog requests run here one at a time; async() cancels the previous future before
     * submitting, so at most one request is meant to be current.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Cover lookups use their own thread so a slow collection fetch never waits behind, or delays,
     * a catalog request on the work executor.
     */
    final ExecutorService art = Executors.newSingleThreadExecutor();

    /**
     * Worker threads post results through this handler so views are only touched on the main
     * thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Roots pushed by replace(view, true), currently only the screen shown before title details;
     * onBackPressed pops them, while render() and login() clear the stack because they start a new
     * navigation root.
     */
    final ArrayDeque<View> back = new ArrayDeque<>();
    /**
     * Keyed by collection URL; holds the first item found with a poster, so revisiting a
     * collection reuses its cover without another lookup.
     */
    final Map<String, Catalog.Item> collectionCovers = new HashMap<>();
    /**
     * An entry exists only while a cover lookup for that URL is in flight, and its list gathers
     * every image waiting on it; weak references let views from discarded screens be collected
     * before the result arrives.
     */
    final Map<String, List<WeakReference<ImageView>>> coverWaiters = new HashMap<>();
    /**
     * Memoizes initials(title) for channel search, since transliteration would otherwise run for
     * every channel on each keystroke.
     */
    final Map<String, String> channelInitials = new HashMap<>();
    /**
     * Remembers which view had focus inside each pushed root so going back can restore it; weak
     * keys let dropped roots disappear from the map.
     */
    final Map<View, View> backFocus = new WeakHashMap<>();

    LinearLayout root;
    LinearLayout content;
    TextView status;
    LinearLayout feedback;
    ProgressBar loading;
    Future<?> request;
    TVPresentation presentation;
    LiveGuideView liveGuide;
    GuideRepository guideRepository;

    /**
     * Bumped by each async() call and by every cancel path (back, sign out, tab switch during
     * paging, cancelled sign-in); a posted result whose ticket differs is ignored.
     */
    long generation = 0;

    /**
     * Holds one of the destinations values; render() builds the matching section, and any unknown
     * value falls through to settings.
     */
    String screen = "Home";

    Catalog.Page catalog;
    /**
     * Both are one-based; page is kept within 1..total by turnVODPage and by the local paging of
     * Continue Watching.
     */
    int page = 1, total = 1;

    interface SignInService {
        Catalog.Session login(String account, String password, String device, String languageCode) throws Exception;
    }

    /**
     * Held in a field so sign-in can be replaced without touching the UI code; both restoreSignIn
     * and login call through it.
     */
    SignInService signInService = Catalog::login;

    List<Catalog.Category> categories = new ArrayList<>();
    List<Catalog.Item> items = new ArrayList<>();
    List<Catalog.Channel> channels = new ArrayList<>();

    Catalog.Category selected;
    String query = "";
    boolean favoritesOnly = false;
    /**
     * Set just before the player activity is started and cleared again in onResume.
     */
    boolean leavingForPlayer = false;
    VODGrid vodGrid;
    /**
     * True while a category page request is in flight; cleared on success, on failure inside
     * async(), on back and when a navigation tab cancels the load. While set, category() and
     * turnVODPage refuse new loads.
     */
    boolean vodPageLoading = false;
    /**
     * Index of the grid tile to focus after the next render, or -1 for none; render() clamps it to
     * the grid size and resets it.
     */
    int pendingGridFocus = -1;
    final String[] destinations = {"Home", "Movies & Series", "Live TV", "My List", "Search", "Settings"};
    static final int ORANGE = Color.rgb(0xFF, 0xA9, 0x5A), BG = Color.rgb(9, 13, 22), CARD = Color.rgb(23, 30, 44);

    /**
     * Returns one of the two strings, with AppState choosing by the current language.
     */
    String t(String en, String zh) { return AppState.text(this, en, zh); }
    int dp(float value) { return presentation.dp(value); }
    /**
     * Scales a size in sp units by the presentation's layout scale; spPixels further multiplies by
     * scaledDensity to get raw pixels.
     */
    float sp(float value) { return value * presentation.layoutScale; }
    float spPixels(float value) { return sp(value) * getResources().getDisplayMetrics().scaledDensity; }

    /**
     * presentation is read before any view is built because dp() and sp() depend on it. There are
     * three start paths: an offlinePreview extra enters demo mode, an existing session goes
     * straight to the catalog, and otherwise a stored sign-in is attempted.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        presentation = TVPresentation.read(this);
        updater = new AppUpdater(this);
        reporter = new ErrorReporter(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getBooleanExtra("offlinePreview", false)) {
            AppState.demo = true;
            enterDemo();
        } else if (AppState.session != null) {
            AppState.session.prepare();
            channels = AppState.session.channels;
            render(); loadRoot();
        } else {
            restoreSignIn();
        }
    }

    LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * All labels start white with kerning and a 6dp padding; callers override colour, typeface and
     * padding as needed.
     */
    TextView label(String value,int size){ TextView v=new TextView(this); v.setText(value); v.setTextColor(Color.WHITE); v.setTextSize(sp(size)); v.setFontFeatureSettings("kern"); v.setPadding(dp(6),dp(6),dp(6),dp(6)); return v; }
    GradientDrawable shape(int color){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(9)); return d; }

    StateListDrawable focusBackground() {
        return TVPresentation.focus(dp(10), dp(1));
    }

    /**
     * Text colour is listed focused-first because a ColorStateList picks the first matching state:
     * black on the light focus background, white otherwise.
     */
    Button button(String value,Runnable action){
        Button b=new Button(this); b.setText(value); b.setAllCaps(false);
        b.setTextSize(sp(16)); b.setMinWidth(dp(56)); b.setMinimumWidth(dp(56));
        b.setMinHeight(dp(44)); b.setMinimumHeight(dp(44)); b.setElevation(dp(1)); b.setPadding(dp(16),dp(9),dp(16),dp(9));
        b.setBackground(focusBackground());
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{Color.BLACK, Color.WHITE}));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); p.setMargins(dp(5),dp(5),dp(5),dp(5)); b.setLayoutParams(p);
        b.setOnClickListener(v->action.run()); return b;
    }

    /**
     * The focus listener swaps text and hint colours so the text stays readable against the
     * focused background from focusBackground().
     */
    EditText input(String hint, boolean password){
        EditText e=new EditText(this); e.setSingleLine(true); e.setHint(hint); e.setTextSize(sp(17)); e.setTextColor(Color.WHITE);
        e.setHintTextColor(Color.LTGRAY); e.setPadding(dp(15),dp(12),dp(15),dp(12));
        e.setBackground(focusBackground());
        e.setInputType(password?(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):InputType.TYPE_CLASS_TEXT);
        e.setOnFocusChangeListener((v,focused)->{ e.setTextColor(focused?Color.BLACK:Color.WHITE); e.setHintTextColor(focused?Color.DKGRAY:Color.LTGRAY); });
        return e;
    }

    /**
     * With push, the current root and its focused child are saved for onBackPressed. root is only
     * tracked when the view is a LinearLayout; the ScrollView used by login leaves it null.
     */
    void replace(View view,boolean push){
        if(push && root!=null) {
            backFocus.put(root, root.findFocus());
            back.push(root);
        }
        root=(view instanceof LinearLayout)?(LinearLayout)view:null; setContentView(view);
    }

    // Slow IO runs off the main thread. Each request has a generation so a
    // superseded or leaving activity cannot update the interface.
    void async(String message,Callable<?> action,Consumer<Object> ready){ async(message,action,ready,null); }

    /**
     * The ticket is captured before submission. Example: a request holding ticket 5 is still
     * running when another async() call takes ticket 6; the first result then sees 5 != 6 on the
     * main thread and is dropped. A failure also clears the paging flags, runs recover, and shows
     * a dialog that can send the details collected by Diagnostics.
     */
    void async(String message,Callable<?> action,Consumer<Object> ready,Runnable recover){
        if(request!=null) request.cancel(true);
        long ticket=++generation;
        if(status!=null) status.setText(message);
        if(loading!=null) loading.setVisibility(View.VISIBLE);
        if(feedback!=null) feedback.setVisibility(View.VISIBLE);
        request=work.submit(()->{
            // begin and end bracket the call on the worker thread, so failure() can collect
            // details for this request only.
            Diagnostics.begin();
            try {
                final Object value = action.call();
                main.post(() -> {
                    // The check runs on the main thread, where generation is changed, so it sees
                    // every bump made before the post ran.
                    if (ticket != generation || isFinishing()) return;
                    if (status != null) status.setText("");
                    if (loading != null) loading.setVisibility(View.GONE);
                    if (feedback != null) feedback.setVisibility(View.GONE);
                    ready.accept(value);
                });
            } catch (Exception error) {
                String details = Diagnostics.failure(error);
                main.post(() -> {
                    if (ticket != generation || isFinishing()) return;
                    // A failed page load must clear these flags or later paging would stay blocked
                    // by vodPageLoading.
                    vodPageLoading = false; pendingGridFocus = -1;
                    if (recover != null) recover.run();
                    if (status != null) status.setText("");
                    if (loading != null) loading.setVisibility(View.GONE);
                    if (feedback != null) feedback.setVisibility(View.GONE);
                    new AlertDialog.Builder(this)
                            .setTitle(t("Could not complete", "未能完成请求")).setMessage(message + "\n\n" + Protocol.safeReason(error) + "\n\nPelrivex Android TV " + BuildConfig.VERSION_NAME)
                            .setPositiveButton(t("OK", "好"), null).setNeutralButton(t("Send error report", "发送错误报告"), (d, i) -> reporter.send(details)).show();
                });
            } finally { Diagnostics.end(); }
        });
    }

    /**
     * Automatic sign-in happens only when remember is set, an account is saved and a stored
     * password loads; a load error counts as no password and the form is shown. On failure the
     * recover callback returns to the login form.
     */
    void restoreSignIn(){
        String account=AppState.prefs(this).getString("savedAccount", "");
        String password="";
        if(AppState.prefs(this).getBoolean("remember",false)&&!account.isEmpty()){
            try{password=AppState.loadPassword(this, account);}catch(Exception ignored){}
        }
        if(password.isEmpty()){ login(); return; }
        // The startup screen has no progress views, so these are cleared to stop async() from
        // updating views of an earlier layout.
        feedback = null; loading = null;
        LinearLayout startup=column(); startup.setGravity(Gravity.CENTER); startup.setBackground(TVPresentation.backdrop());
        startup.addView(label("PELRIVEX",32));
        status=label(t("Signing in…","正在登录…"),18); startup.addView(status);
        // Cancel bumps generation as well as cancelling the future, so a sign-in result that has
        // already been posted is discarded instead of replacing the login form.
        startup.addView(button(t("Cancel","取消"),()->{ if(request!=null) request.cancel(true); generation++; login(); }));
        replace(startup,false);
        // Copied into an effectively final local so the worker lambda can capture it.
        String remembered=password;
        async(t("Signing in…","正在登录…"), ()->signInService.login(account,remembered,AppState.device(this),AppState.language(this)),
                v->signedIn((Catalog.Session)v), this::login);
    }

    /**
     * Runs on the main thread after any successful sign-in, whether automatic or from the form; it
     * always lands on Home and then starts the root catalog load.
     */
    void signedIn(Catalog.Session session){
        AppState.session=session;
        session.prepare(); AppState.demo=false; channels=session.channels; screen="Home"; render(); loadRoot();
    }

    /**
     * Tears down the live guide and its repository and empties the back stack so no earlier screen
     * survives sign-out. The account field is prefilled from preferences and the password from
     * secure storage, and the remember box defaults to checked.
     */
    void login(){
        feedback = null; loading = null; screen = "Home";
        if(liveGuide!=null){ liveGuide.stop(); liveGuide=null; }
        if(guideRepository!=null){ guideRepository.close(); guideRepository=null; }
        back.clear(); backFocus.clear();
        LinearLayout page=column(); page.setGravity(Gravity.CENTER); page.setBackground(TVPresentation.backdrop());
        page.setPadding(dp(70),dp(30),dp(70),dp(30));
        page.addView(label("PELRIVEX",32));
        page.addView(label(t("Sign in with your GoTV subscription","使用您的看世界订阅账户登录"),20));
        LinearLayout panel=column(); panel.setPadding(dp(20),dp(12),dp(20),dp(12));
        page.addView(panel, new LinearLayout.LayoutParams(dp(540), WRAP_CONTENT));
        EditText account=input(t("Account","账户"),false), password=input(t("Password","密码"),true);
        account.setContentDescription("Account"); password.setContentDescription("Password");
        account.setText(AppState.prefs(this).getString("savedAccount", ""));
        try { password.setText(AppState.loadPassword(this, account.getText().toString().trim())); } catch (Exception ignored) { }
        panel.addView(account); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(10); panel.addView(password,p);
        CheckBox remember=new CheckBox(this); remember.setText(t("Remember me","记住登录")); remember.setTextColor(Color.WHITE);
        remember.setChecked(AppState.prefs(this).getBoolean("remember",true));
        panel.addView(remember);
        panel.addView(button(t("Sign In","登录"),()->{
            String name=account.getText().toString().trim();String value=password.getText().toString();
            // Sign-in needs both fields; with either one blank the button does nothing and shows
            // no message.
            if(name.isEmpty()||value.isEmpty())return;
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(),0);
            async(t("Signing in…","正在登录…"),()->signInService.login(name,value,AppState.device(this),AppState.language(this)),value1->{
                // Preferences and the stored password change only after a successful sign-in, so a
                // failed attempt keeps the previous saved state.
                AppState.prefs(this).edit().putBoolean("remember", remember.isChecked()).apply();
                if (remember.isChecked()) try{AppState.savePassword(this,name,value);}catch(Exception ignored){}
                else AppState.clearPassword(this);
                // The password field is blanked before the catalog screen replaces this form.
                password.setText(""); signedIn((Catalog.Session)value1);
            });
        }));
        LinearLayout utility=row(); utility.setGravity(Gravity.CENTER);
        utility.addView(button(t("Language","语言"),()->languagePicker(this::login)));
        Button updateLogin=button(t("Update","更新"),updater::check);
        updateLogin.setContentDescription("Update Pelrivex");
        // A long press on Update opens the updater's configuration instead of starting a check.
        updateLogin.setOnLongClickListener(v->{ updater.configure(); return true; });
        utility.addView(updateLogin);
        panel.addView(utility);
        TextView version=label("Pelrivex "+BuildConfig.VERSION_NAME,12); version.setGravity(Gravity.CENTER); panel.addView(version);
        status=label("",14); panel.addView(status);
        ScrollView loginScroll = new ScrollView(this); loginScroll.setFillViewport(true); loginScroll.addView(page);
        replace(loginScroll,false);
        // With an account prefilled, focus starts on the password so the user can type it straight
        // away.
        if(account.length()==0)account.requestFocus();else password.requestFocus();
    }

    /**
     * The choice index maps to a stored code (0 → en, 1 → cn, 2 → tw). When signed in, the session
     * is rebuilt with the same credentials and cached data but the new language, and caches from
     * the old language are dropped before the catalog reloads; when signed out, the caller's
     * refresh runs instead.
     */
    void languagePicker(Runnable refresh){
        new AlertDialog.Builder(this).setTitle("Language / 语言")
            .setItems(new String[]{"English","简体中文","繁體中文"},(d,which)->{
                AppState.prefs(this).edit().putString("language",new String[]{"en","cn","tw"}[which]).apply();
                if(AppState.session!=null){
                    Catalog.Session old=AppState.session; old.close(); if(guideRepository!=null){guideRepository.close(); guideRepository=null;}
                    AppState.session=new Catalog.Session(old.account,old.password,old.device,AppState.language(this),old.uri,old.air,old.metadata,old.channels);
                    AppState.session.prepare(); selected=null; categories.clear(); items.clear(); collectionCovers.clear(); coverWaiters.clear(); loadRoot();
                } else refresh.run();
            }).show();
    }

    void enterDemo(){
        AppState.demo=true; AppState.session=null;
        categories=new ArrayList<>(Arrays.asList(
            new Catalog.Category("Movies","demo://movies"), new Catalog.Category("Series","demo://series"),
            new Catalog.Category("Chinese Movies","demo://cnmovie"), new Catalog.Category("Chinese Series","demo://cndrama"),
            new Catalog.Category("Reality Shows","demo://reality"), new Catalog.Category("Japan & Korea","demo://asia"),
            new Catalog.Category("Animation","demo://animation")));
        items=demoItems(); channels=demoChannels(); selected=null; page=1; total=1; screen="Home"; render();
    }

    static List<Catalog.Item> demoItems(){
        List<Catalog.Item>result=new ArrayList<>();
        String[]names={"The Quiet Coast","City After Dark","A Different Season","Beyond the Frame","Sunday Stories","The Long Way Home","Northern Lights","Small Wonders"};
        // Item 2 is typed "tv" and the rest "movie", so the preview shows both kinds of title.
        for(int i=0;i<names.length;i++) result.add(new Catalog.Item("demo-"+i,names[i],"","demo://title/"+i,"Offline preview",i==2?"tv":"movie",new HashMap<>()));
        return result;
    }

    static List<Catalog.Channel> demoChannels(){List<Catalog.Channel>result=new ArrayList<>();for(String title:new String[]{"World News","Cinema One","Sports Central","Nature & Discovery","Family Time","翡翠台"})result.add(new Catalog.Channel(title,title,new HashMap<>()));return result;}

    /**
     * Resets any paging state left from a category view. A page with neither categories nor items
     * leaves the earlier lists in place, but the screen is still re-rendered.
     */
    void loadRoot(){
        vodPageLoading = false; pendingGridFocus = -1;
        if(AppState.demo){selected=null;items=demoItems();page=1;total=1;render();return;}
        Catalog.Session s=AppState.session; if(s==null){login();return;}
        async(t("Loading collections…","正在加载分类…"),()->Catalog.page(s,Catalog.rootURL(s)),
            o->{Catalog.Page p=(Catalog.Page)o;if(!p.categories().isEmpty()||!p.items().isEmpty()){catalog=p;categories=p.categories();items=p.items();selected=null;page=p.number();total=p.total();}render();});
    }

    /**
     * Paging is ignored outside a category, while a page is loading, or past either end. The focus
     * target is cell on a forward move and 4 + cell on a backward move; for example delta -1 with
     * cell 0 asks for tile index 4 on the new page.
     */
    void turnVODPage(int delta, int cell) {
        if (selected == null || vodPageLoading || page + delta < 1 || page + delta > total) return;
        pendingGridFocus = (delta > 0 ? 0 : 4) + cell;
        category(selected, page + delta);
    }

    /**
     * The Continue Watching pseudo-category is paged locally, 8 titles per page. Example: 17
     * history entries give total (17+7)/8 = 3, and page 3 shows entries 16 to 16; an empty history
     * gives total 1 and an empty page.
     */
    void category(Catalog.Category category,int nextPage){
        if (vodPageLoading) return;
        if(category.url().equals("pelrivex://continue")){
            List<Catalog.Item>history=AppState.titles(this,true); if(AppState.demo && history.isEmpty()) history=demoItems();
            total=Math.max(1,(history.size()+7)/8); page=Math.max(1,Math.min(nextPage,total)); selected=category;
            items=new ArrayList<>(history.subList(Math.min(history.size(),(page-1)*8),Math.min(history.size(),page*8))); screen="Movies & Series"; render(); return;
        }
        // Preview paging always reports three pages, and page 2 reverses the same items so the
        // change is visible.
        if(AppState.demo){selected=category;page=nextPage;total=3;items=demoItems();if(nextPage==2)Collections.reverse(items);render();return;}
        vodPageLoading = true;
        // query is cleared and the screen switched only once the page arrives; a failed request
        // leaves the current screen as it was.
        async(t("Loading titles…","正在加载影片…"),()->Catalog.page(AppState.session,Catalog.pageURL(category.url(),nextPage)),
            o->{vodPageLoading=false;Catalog.Page p=(Catalog.Page)o;selected=category;items=p.items();page=p.number();total=p.total();query="";screen="Movies & Series";render();});
    }

    /**
     * Maps a destination key to its shown label; the Live TV key is labelled as the TV guide, and
     * any unknown key is labelled Settings.
     */
    String destination(String value) {
        switch (value) {
            case "Home": return t("Home", "首页");
            case "Movies & Series": return t("Movies & Series", "电影与剧集");
            case "Live TV": return t("TV Guide", "电视节目表");
            case "My List": return t("My List", "我的片单");
            case "Search": return t("Search","搜索");
            default: return t("Settings","设置");
        }
    }

    /**
     * Rebuilds the whole screen. It stops the guide and pauses its repository, remembers the
     * focused view's tag so the same control can regain focus, and clears the back stack because
     * the new page becomes the root. presentation is re-read so a changed interface size takes
     * effect.
     */
    void render(){
        vodGrid = null; presentation = TVPresentation.read(this);
        if(liveGuide!=null){liveGuide.stop();liveGuide=null;}
        if(guideRepository!=null) guideRepository.pause();
        View focused=getCurrentFocus(); Object focusedTag=focused==null?null:focused.getTag(); back.clear(); backFocus.clear();
        LinearLayout page=column(); page.setBackground(TVPresentation.backdrop()); page.setPadding(dp(28),dp(18),dp(28),dp(8));
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout nav=row(); TextView brand=label("PELRIVEX",12); brand.setLetterSpacing(.14f);
        brand.setTextColor(ORANGE);brand.setPadding(dp(8),0,dp(22),0);nav.addView(brand);
        List<Button> navButtons = new ArrayList<>();
        for(String item:destinations){
            // Switching tabs during a page load cancels it and bumps generation; otherwise the
            // late result would set screen back to Movies & Series.
            Button tab=button(destination(item),()->{
                if (vodPageLoading) {
                    generation++;
                    if(request!=null)request.cancel(true);
                    vodPageLoading=false;
                    pendingGridFocus=-1;
                }
                screen=item;query="";render();
            });
            tab.setId(View.generateViewId()); navButtons.add(tab); tab.setTag("nav:"+item); tab.setContentDescription("Navigate "+item); tab.setTextSize(sp(15)); tab.setTypeface(null,Typeface.BOLD);
            tab.setMinHeight(dp(42)); tab.setMinimumHeight(dp(42)); tab.setBackground(navigationBackground());
            if(item.equals(screen)) {
                tab.setSelected(true);
                tab.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                        new int[]{Color.BLACK, ORANGE}));
            }
            nav.addView(tab);
        }
        // Each tab points left and right at its neighbours, and at itself on the edges and for up,
        // so the remote cannot move focus out of the tab row sideways or upward.
        for (int i = 0; i < navButtons.size(); i++) {
            Button button = navButtons.get(i);
            int left = i == 0 ? i : i - 1;
            int right = i == navButtons.size() - 1 ? i : i + 1;
            button.setNextFocusLeftId(navButtons.get(left).getId());
            button.setNextFocusRightId(navButtons.get(right).getId());
            button.setNextFocusUpId(button.getId());
        }
        scroll.addView(nav); page.addView(scroll);
        feedback=row(); feedback.setVisibility(View.GONE);
        loading=new ProgressBar(this); loading.setIndeterminateTintList(ColorStateList.valueOf(ORANGE)); loading.setContentDescription(t("Loading","正在加载"));
        loading.setVisibility(View.GONE);
        feedback.addView(loading,new LinearLayout.LayoutParams(dp(20),dp(20)));
        status=label("",14); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); feedback.addView(status); page.addView(feedback);
        ScrollView body=new ScrollView(this); body.setFillViewport(true); content=column();
        content.setPadding(dp(12),dp(10),dp(12),dp(16));
        boolean liveTV = screen.equals("Live TV");
        // The live guide is added straight into the page with weight 1 so it fills the remaining
        // height; the other screens scroll vertically in body.
        if (liveTV) {
            feedback.setVisibility(View.GONE);
            content.setPadding(dp(12), dp(8), dp(12), dp(2));
            page.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } else {
            body.addView(content); page.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        replace(page,false);
        switch(screen){
            case"Home":home();break;case"Movies & Series":movies();break;case"Live TV":liveGuidePage();break;
            // My List shows saved titles followed by the watch history, and each section is
            // skipped when it is empty.
            case"My List":titleSection(t("My List","我的片单"),AppState.titles(this,false));titleSection(t("Continue Watching","继续观看"),AppState.titles(this,true));break;
            case"Search":searchPage();break;default:settings();
        }
        // Focus is chosen in this order: the control with the previous tag, the first title of an
        // open category, the current tab. A pending grid index overrides all of these. Example:
        // pendingGridFocus 4 on a grid of 3 tiles focuses index 2.
        View focus=focusedTag==null ? null : page.findViewWithTag(focusedTag);
        if(focus==null&&screen.equals("Movies & Series")&&selected!=null&&!items.isEmpty())focus=page.findViewWithTag("title:"+items.get(0).id());
        if(focus==null)focus=page.findViewWithTag("nav:"+screen);
        if (pendingGridFocus >= 0 && vodGrid != null && vodGrid.getChildCount() > 0) {
            focus = vodGrid.getChildAt(Math.min(pendingGridFocus, vodGrid.getChildCount() - 1));
            pendingGridFocus = -1;
        }
        if(focus!=null&&focus.isEnabled())focus.requestFocus();
    }

    void heading(String value){TextView v=label(value,22);v.setTypeface(null,Typeface.BOLD);content.addView(v);}

    /**
     * The featured title is the most recent history entry, or else the first loaded item; with
     * neither, a generic headline appears and there is no details button or artwork.
     */
    void home(){
        List<Catalog.Item> recent=AppState.titles(this,true);
        Catalog.Item featured=!recent.isEmpty()?recent.get(0):(items.isEmpty()?null:items.get(0));
        LinearLayout hero=row(); hero.setPadding(dp(28),dp(20),dp(28),dp(20));
        GradientDrawable heroShape=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{Color.rgb(34,39,62),BG});
        heroShape.setCornerRadius(dp(16)); hero.setBackground(heroShape);
        LinearLayout text=column(); TextView eyebrow=label(t("FEATURED","精选"),12); eyebrow.setLetterSpacing(.18f); eyebrow.setTextColor(ORANGE); text.addView(eyebrow);
        TextView title=label(featured==null?t("Your next good story starts here.","下一段好故事，从这里开始。"):featured.title(),30);
        title.setMaxLines(2); title.setTypeface(TVPresentation.EDITORIAL);text.addView(title);
        text.addView(label(t("Movies, series and the channels you love.","电影、剧集，以及您喜爱的频道。"),17));
        if(featured!=null){
            Button open=button(t("View details  ›","查看详情  ›"),()->openTitle(featured)); open.setTag("hero"); text.addView(open);
        }
        hero.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // The generated CinemaArtwork drawable is the image shown until artwork() loads the real
        // poster into the same view.
        if(featured!=null){ImageView artPreview=new ImageView(this);artPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);artPreview.setImageResource(R.drawable.tv_icon);artPreview.setImageDrawable(new CinemaArtwork(featured.title()));artPreview.setBackground(shape(CARD)); artPreview.setClipToOutline(true);hero.addView(artPreview,new LinearLayout.LayoutParams(dp(142),dp(198)));artwork(artPreview,featured.poster());}
        content.addView(hero);
        List<Catalog.Item> resume=AppState.titles(this,true);
        // Home shows at most five history entries; the full list is on My List.
        titleSection(t("Continue Watching","继续观看"),resume.subList(0,Math.min(5,resume.size())));
        // Recent channels are left out in preview mode.
        if(!AppState.demo)recentChannelSection(AppState.recentChannels(this,channels));
        collectionSection(); titleSection(t("Featured stories","精选故事"),items);
    }

    void collectionSection() {
        heading(t("Collections", "分类精选")); LinearLayout tiles = row();
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false);
        for (Catalog.Category category : categories) {
            FrameLayout wrapper = new FrameLayout(this);
            // The wrapper carries focus and the focus background; the inner tile clips artwork to
            // its rounded shape.
            wrapper.setPadding(dp(3), dp(3), dp(3), dp(3)); wrapper.setBackground(focusBackground());
            wrapper.setFocusable(true); wrapper.setClickable(true);
            wrapper.setTag("collection:"+category.url()); wrapper.setContentDescription(category.title());
            FrameLayout tile = new FrameLayout(this);
            tile.setBackground(shape(CARD)); tile.setClipToOutline(true);
            ImageView art = new ImageView(this); art.setImageDrawable(new CinemaArtwork(category.title()));
            art.setScaleType(ImageView.ScaleType.CENTER_CROP); tile.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            View shade = new View(this);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00090D16, 0xF0090D16}));
            tile.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView title = label(category.title(), 17);
            title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2);
            title.setPadding(dp(14), dp(8), dp(14), dp(12));
            tile.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            wrapper.addView(tile, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp(194), dp(116));
            layoutParams.setMargins(dp(5), dp(8), dp(5), dp(8)); tiles.addView(wrapper, layoutParams);
            wrapper.setOnClickListener(v -> { screen = "Movies & Series"; category(category, 1); });
            wrapper.setOnFocusChangeListener((v, focused) -> v.animate().scaleX(focused?1.03f:1).scaleY(focused?1.03f:1).setDuration(140).start());
            collectionArtwork(category, art);
        }
        scroller.addView(tiles); content.addView(scroller);
    }

    /**
     * A cover is found in three steps: the in-memory map, then a disk cache on the art thread,
     * then the collection's first item with a poster, which is written back to disk. The result is
     * applied only if the activity is alive and the session has not changed. The waiter entry is
     * removed even when nothing is found, so a later call can try again.
     */
    void collectionArtwork(Catalog.Category category, ImageView image) {
        if (AppState.demo || AppState.session == null) return;
        Catalog.Item cached = collectionCovers.get(category.url());
        if (cached != null) { artwork(image, cached.poster()); return; }
        List<WeakReference<ImageView>> waiters = coverWaiters.computeIfAbsent(category.url(), key -> new ArrayList<>());
        waiters.add(new WeakReference<>(image));
        if (waiters.size() > 1) return; // Multiple views for one collection share one request.
        Catalog.Session session = AppState.session;
        art.submit(() -> {
            Catalog.Item cover = null;
            // Built inside each task, so the cache object exists only on the art thread and only
            // for this lookup.
            CollectionCovers persistent =
                    new CollectionCovers(new ResourceCache(
                            new File(getCacheDir(), "collection-covers-v1"),
                            1024 * 1024L, 30L * 24 * 60 * 60 * 1000L, 4096));
            String key = CollectionCovers.key(session, category.url());
            try {
                String storedPoster = persistent.get(key, category.url());
                if (!storedPoster.isEmpty()) {
                    // Only the poster URL is stored, so the cover is rebuilt as an item that
                    // carries nothing but the poster.
                    cover = new Catalog.Item("", "", storedPoster, "", "", "", new HashMap<>());
                } else {
                    cover = Catalog.page(session, category.url()).items().stream()
                            .filter(item -> !item.poster().isEmpty()).findFirst().orElse(null);
                    if (cover != null) persistent.put(key, category.url(), cover.poster());
                }
            } catch (Exception ignored) { }
            Catalog.Item found = cover;
            main.post(() -> {
                // Comparing session identity drops covers fetched for a session that was since
                // replaced by sign-out or a language change.
                if (isDestroyed() || session != AppState.session) return;
                List<WeakReference<ImageView>> targets = coverWaiters.remove(category.url());
                if (found == null) return;
                collectionCovers.put(category.url(), found);
                if (targets != null) for (WeakReference<ImageView> target : targets) {
                    ImageView view = target.get();
                    if (view != null) artwork(view, found.poster());
                }
            });
        });
    }

    /**
     * Reuses the poster card layout with a title-only item; child 0 of that card is the picture,
     * and the tag and click are replaced so the tile opens the category. The resume tile takes the
     * newest history entry's poster, or keeps generated art if the history is empty.
     */
    View collectionTile(Catalog.Category category, boolean resume) {
        View tile = poster(new Catalog.Item("", category.title(), "", "", "", "", new HashMap<>()));
        tile.setTag("collection:"+category.url());
        tile.setOnClickListener(v -> category(category, 1));
        ImageView image = (ImageView) ((LinearLayout) tile).getChildAt(0);
        if (resume) { List<Catalog.Item> history=AppState.titles(this,true); if(!history.isEmpty()) artwork(image, history.get(0).poster()); }
        else collectionArtwork(category, image);
        return tile;
    }

    void movies(){
        if(selected==null){
            heading(t("Movies & Series","电影与剧集"));
            vodGrid = new VODGrid(this);
            for (Catalog.Category category : categories) {
                // Seven collection tiles at most, plus the Continue Watching tile, keeps the grid
                // at eight tiles.
                if (vodGrid.getChildCount() >= 7) break; // Continue Watching takes the last tile.
                vodGrid.addView(collectionTile(category, false));
            }
            vodGrid.addView(collectionTile(new Catalog.Category(t("Continue Watching","继续观看"), "pelrivex://continue"), true));
            content.addView(vodGrid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); vodGrid.connect(false);
        } else {
            LinearLayout tools=row(); tools.addView(button(t("All collections","所有分类"),this::loadRoot));
            TextView heading=label(selected.title(),22);heading.setTypeface(null,Typeface.BOLD);heading.setMaxLines(1);heading.setEllipsize(TextUtils.TruncateAt.END);tools.addView(heading,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            // Each paging button is disabled at its end of the range, and turnVODPage repeats the
            // bounds check for any other caller.
            Button previousPage = button("‹", () -> turnVODPage(-1, 0)); previousPage.setContentDescription(t("Previous page","上一页")); previousPage.setTag("page:previous"); previousPage.setEnabled(page>1);
            Button nextPage = button("›", () -> turnVODPage(1, 0)); nextPage.setContentDescription(t("Next page","下一页")); nextPage.setTag("page:next"); nextPage.setEnabled(page<total);
            tools.addView(previousPage);tools.addView(label(page+" / "+total,16));tools.addView(nextPage);
            content.addView(tools);
            vodGrid = new VODGrid(this);
            // Only the first eight items of a page go into the grid.
            for(Catalog.Item item:items.subList(0, Math.min(8, items.size()))) vodGrid.addView(poster(item));
            content.addView(vodGrid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); vodGrid.connect(true);
            if(items.isEmpty())content.addView(label(t("No titles to show yet","暂无观看记录"),16));
        }
        // With no categories and no items at the top level, a reload button is the only way to
        // retry loadRoot.
        if(categories.isEmpty()&&items.isEmpty()&&selected==null)content.addView(button(t("Reload collections","重新加载分类"),this::loadRoot));
    }

    /**
     * Each section is one horizontally scrolling row of poster cards; an empty list adds nothing,
     * heading included.
     */
    void titleSection(String value,List<Catalog.Item> source){ if(source.isEmpty())return; heading(value); HorizontalScrollView s=new HorizontalScrollView(this); LinearLayout r=row(); for(Catalog.Item item:source)r.addView(poster(item)); s.addView(r); content.addView(s);}    

    /**
     * Lays out posters in rows of presentation.columns(). Example: 10 results with 4 columns give
     * rows of 4, 4 and 2.
     */
    void grid(List<Catalog.Item> source){ int columns=presentation.columns(); for(int i=0;i<source.size();i+=columns){LinearLayout r=row(); for(int j=i;j<Math.min(i+columns,source.size());j++)r.addView(poster(source.get(j))); content.addView(r);}}

    /**
     * The "title:" tag plus the id is what render() looks up to restore focus to this card.
     */
    View poster(Catalog.Item item){
        LinearLayout card=column(); card.setPadding(dp(6),dp(6),dp(6),dp(6)); card.setBackground(focusBackground()); card.setFocusable(true); card.setClickable(true);
        card.setContentDescription(item.title()); card.setTag("title:"+item.id()); card.setOnClickListener(v->openTitle(item));
        ImageView picture=new ImageView(this); picture.setScaleType(ImageView.ScaleType.CENTER_CROP); picture.setImageDrawable(new CinemaArtwork(item.title())); picture.setBackground(shape(CARD)); picture.setClipToOutline(true);
        card.addView(picture,new LinearLayout.LayoutParams(dp(148),dp(222)));
        TextView caption=label(item.title(),16); caption.setMaxLines(2); card.addView(caption,new LinearLayout.LayoutParams(dp(148),dp(52)));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(160),WRAP_CONTENT); p.setMargins(dp(5),dp(8),dp(5),dp(8)); card.setLayoutParams(p);
        // Focus lifts and slightly enlarges the card and turns the caption black to match the
        // focus background.
        card.setOnFocusChangeListener((v,focused)->{ card.setElevation(dp(focused?8:1)); v.animate().scaleX(focused?1.03f:1).scaleY(focused?1.03f:1).setDuration(120).start(); caption.setTextColor(focused?Color.BLACK:Color.WHITE); });
        artwork(picture,item.poster()); return card;
    }

    /**
     * Width is the larger of the measured width and the layout width, or 240dp when there are no
     * layout params; anything above 640 px decodes at 960, anything else at 640. Nothing loads for
     * an empty URL, in preview mode, or without a session.
     */
    void artwork(ImageView target, String url) {
        if (url.isEmpty() || AppState.demo || AppState.session == null) return;
        int width = target.getLayoutParams() == null ? dp(240) : Math.max(target.getWidth(), target.getLayoutParams().width);
        int decodeWidth = width > 640 ? 960 : 640;
        ArtworkStore.get(this).load(AppState.session, url, decodeWidth, target);
    }

    void openTitle(Catalog.Item item){
        // Preview titles get a fixed detail with two episodes instead of a network call.
        if(AppState.demo){List<Catalog.Episode>episodes=Arrays.asList(new Catalog.Episode("Episode 1",new HashMap<>()),new Catalog.Episode("Episode 2",new HashMap<>()));detail(new Catalog.Detail(item,"An original synthetic story for testing remote navigation and video playback. No subscription is used in this preview.",episodes));return;}
        // from records the screen at request time; if the user switched tabs meanwhile, the detail
        // page is not opened.
        String from=screen; async(t("Loading details…","正在加载详情…"),()->Catalog.detail(AppState.session,item),o->{if(from.equals(screen))detail((Catalog.Detail)o);});
    }

    /**
     * Builds the detail screen and pushes it on the back stack, so Back returns to the screen and
     * focus it came from.
     */
    void detail(Catalog.Detail detail){
        LinearLayout screen=column();screen.setPadding(dp(60),dp(30),dp(60),dp(30));screen.setBackground(TVPresentation.backdrop());ScrollView scroll=new ScrollView(this);LinearLayout body=column();scroll.addView(body);screen.addView(scroll);
        LinearLayout info=row();ImageView poster=new ImageView(this);poster.setImageResource(R.drawable.tv_icon);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);info.addView(poster,new LinearLayout.LayoutParams(dp(120),dp(168)));
        poster.setImageDrawable(new CinemaArtwork(detail.item().title())); poster.setBackground(shape(CARD)); poster.setClipToOutline(true);artwork(poster,detail.item().poster());
        LinearLayout text=column();text.setPadding(dp(20),0,0,0);TextView title=label(detail.item().title(),30);title.setTypeface(TVPresentation.EDITORIAL);text.addView(title);text.addView(label(detail.item().remark(),16));
        if(detail.episodes().size()>1)text.addView(label(detail.episodes().size()+t(" episodes"," 集"),16));info.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));body.addView(info);
        // A stored offset shows as minutes:seconds on the play button, for example 125 becomes
        // "Resume · 2:05"; otherwise it reads Play. Play is disabled without episodes. The save
        // button re-reads the saved state after each toggle to set its own label.
        LinearLayout actions=row();MediaStream.Route resume=AppState.resume(this,detail);String playLabel=resume.offset()>0?t("Resume","继续播放")+" · "+String.format(Locale.ROOT,"%d:%02d",(int)resume.offset()/60,(int)resume.offset()%60):t("Play","播放");Button play=button(playLabel,()->play(resume,"h264.ts"));play.setContentDescription("Play title");play.setEnabled(!detail.episodes().isEmpty());actions.addView(play);Button save=button(t(AppState.saved(this,detail.item())?"Remove from My List":"Add to My List",AppState.saved(this,detail.item())?"移出片单":"加入片单"),()->{});save.setOnClickListener(view->{AppState.toggle(this,detail.item());save.setText(t(AppState.saved(this,detail.item())?"Remove from My List":"Add to My List",AppState.saved(this,detail.item())?"移出片单":"加入片单"));});actions.addView(save);body.addView(actions);
        TextView synopsis=label(detail.description(),18); synopsis.setFocusable(true); body.addView(synopsis);body.addView(label(t("Episodes","选集"),23));
        if(detail.episodes().isEmpty())body.addView(label(t("No playable episodes are available for this title.","此影片暂无可播放的内容。"),18));
        // Episodes go four to a row with equal weights; a blank title becomes "Episode n", counted
        // from 1.
        LinearLayout row=null;for(int i=0;i<detail.episodes().size();i++){if(i%4==0){row=row();row.setTag("episodes:row");body.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));} int index=i;String episodeTitle=detail.episodes().get(i).title(); if(episodeTitle.isEmpty()) episodeTitle="Episode "+(i+1); Button episode=button(episodeTitle,()->play(new MediaStream.Route("movie",detail,index,null,null,0),"h264.ts"));episode.setTag("episode:"+i);episode.setMaxLines(2);episode.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams cell=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);cell.setMargins(dp(5),dp(5),dp(5),dp(5));row.addView(episode,cell);}
        // Empty views fill the last row to four cells so short rows keep the same button width.
        // Example: 6 episodes leave 2 buttons and 2 fillers in the second row.
        if(row!=null)for(int filler=row.getChildCount();filler<4;filler++)row.addView(new View(this),new LinearLayout.LayoutParams(0,0,1));
        replace(screen,true);play.requestFocus();
    }

    /**
     * Route and fixture are handed over through AppState before the player starts; a fixture is
     * set only in preview mode.
     */
    void play(MediaStream.Route route,String sample){leavingForPlayer=true; AppState.route=route; AppState.fixture=AppState.demo?sample:null; startActivity(new Intent(this,PlayerActivity.class));}    

    /**
     * Searching needs a non-blank keyword; the IME search action and the button share one
     * runnable. Preview mode does a local case-insensitive substring match on the demo titles.
     */
    void searchPage() {
        heading(t("Find your next story", "寻找下一段故事"));
        EditText search = input(t("Movie/series title, or Chinese initials", "影片名称或拼音首字母"), false);
        search.setContentDescription("Title search"); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); content.addView(search);
        LinearLayout results = column();
        Runnable performSearch = () -> {
            String keyword = search.getText().toString().trim();
            if (keyword.isEmpty()) return;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
            Consumer<Object> showResults = value -> {
                results.removeAllViews(); List<Catalog.Item> found = (List<Catalog.Item>) value;
                // label() and grid() add to content, so content is pointed at the results column
                // for the duration and then restored.
                LinearLayout previous = content; content = results; content.addView(label(found.size() + t(found.size() == 1 ? " title found" : " titles found", " 个搜索结果"), 16));
                if (found.isEmpty()) content.addView(label(t("No matching titles. Try another title or Chinese initials.", "没有符合的影片，请尝试其他名称或拼音首字母。"), 18));
                else grid(found); content = previous;
            };
            if (AppState.demo) { List<Catalog.Item> local = new ArrayList<>(); for (Catalog.Item item : demoItems()) if (item.title().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) local.add(item); showResults.accept(local); }
            else async(t("Searching…","正在搜索…"), () -> Catalog.search(AppState.session, keyword), showResults);
        };
        Button button = button(t("Search", "搜索"), performSearch); content.addView(button); content.addView(results);
        search.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { performSearch.run(); return true; } return false; });
    }

    /**
     * Switches to the guide with no filters, then focuses the channel at one hour before now, or
     * at the last replay position saved for it. That position is parsed as a local date and time
     * at a fixed UTC+8 offset, and a parse failure keeps the default.
     */
    void openGuide(Catalog.Channel channel){screen="Live TV";query="";favoritesOnly=false;render(); long time=LiveGuideView.now()-3600;JSONObject replay=AppState.data(this,"replayRecent").optJSONObject(channel.id());if(replay!=null)try{time=LocalDateTime.parse(replay.getString("day")+"T"+replay.getString("time")).toEpochSecond(ZoneOffset.ofHours(8));}catch(Exception ignored){} if(liveGuide!=null)liveGuide.focusChannel(channel,time);} 

    /**
     * The guide repository is recreated when the session has changed and is absent in preview or
     * without a session. Channel order is ranked channels first, then remaining favourites, then
     * everything else; putIfAbsent on a LinkedHashMap keeps each channel id once, at its first
     * position.
     */
    void liveGuidePage() {
        if (guideRepository != null && guideRepository.session != AppState.session) { guideRepository.close(); guideRepository = null; }
        if (!AppState.demo && AppState.session != null && guideRepository == null) guideRepository = new GuideRepository(this, AppState.session);
        LinearLayout tools = row(); EditText search = input(t("Find a channel", "搜索频道"), false);
        search.setContentDescription("Channel search"); search.setText(query); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        tools.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button allButton = button("", () -> {}), favoritesButton = button("", () -> {});
        allButton.setTag("filter:all"); allButton.setSelected(!favoritesOnly);
        allButton.setText((!favoritesOnly ? "✓ " : "") + t("All Channels", "全部频道"));
        // Each filter button sets the flag and re-renders, which rebuilds the guide with the new
        // filter.
        allButton.setOnClickListener(v -> { favoritesOnly = false; render(); }); tools.addView(allButton);
        favoritesButton.setTag("filter:favorites"); favoritesButton.setSelected(favoritesOnly);
        favoritesButton.setText((favoritesOnly ? "✓ " : "") + t("Favorites", "收藏频道"));
        favoritesButton.setOnClickListener(v -> { favoritesOnly = true; render(); }); tools.addView(favoritesButton);
        content.addView(tools);
        LiveGuideView guide = new LiveGuideView(this, guideRepository); guide.setTag("live-guide"); liveGuide = guide;
        content.addView(guide, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Runnable refresh = () -> {
            LinkedHashMap<String, Catalog.Channel> selected = new LinkedHashMap<>();
            for (Catalog.Channel channel : AppState.ranked(this, channels, false, false)) if (matches(channel)) selected.put(channel.id(), channel);
            for (Catalog.Channel channel : channels) if (AppState.favorite(this, channel) && matches(channel)) selected.putIfAbsent(channel.id(), channel);
            for (Catalog.Channel channel : channels) if (matches(channel)) selected.putIfAbsent(channel.id(), channel);
            guide.setChannels(new ArrayList<>(selected.values()));
        };
        refresh.run();
        search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int c,int af){}
            // Every text change re-filters immediately; query is kept on the field so a re-render
            // restores the search text.
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString().trim();refresh.run();} @Override public void afterTextChanged(Editable s){}});
        // The search key closes the keyboard and hands focus to the guide grid.
        search.setOnEditorActionListener((v,action,event)->{if(action==EditorInfo.IME_ACTION_SEARCH){((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);guide.grid.requestFocus();return true;}return false;});
    }

    /**
     * Before Android Q the lowercased text itself is returned. Otherwise the text is
     * transliterated to lowercase ASCII, split on runs of anything other than letters and digits,
     * and the first letter of each word kept; for example "Cinema One" gives "co".
     */
    static String initials(String value){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return value.toLowerCase(Locale.ROOT);
        android.icu.text.Transliterator transliterator =
                android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower()");
        StringBuilder result = new StringBuilder();
        for (String word : transliterator.transliterate(value).split("[^a-z0-9]+")) {
            if (!word.isEmpty()) result.append(word.charAt(0));
        }
        return result.toString();
    }

    /**
     * A non-empty query must appear in the lowercased title or in the cached initials; the
     * favourites filter then applies on top.
     */
    boolean matches(Catalog.Channel channel) {
        String title = channel.title().toLowerCase(Locale.ROOT);
        String fields = (title + " " + channel.fields().getOrDefault("sort", ""))
                .toLowerCase(Locale.ROOT);
        if (!query.isEmpty() && !title.contains(query.toLowerCase(Locale.ROOT))
                && !channelInitials.computeIfAbsent(channel.title(), MainActivity::initials)
                .contains(query.toLowerCase(Locale.ROOT))) return false;
        return !favoritesOnly || AppState.favorite(this, channel); }

    /**
     * A bundled logo is shown only when the channel's bitrate field is a plain file name of
     * letters, digits, underscores or hyphens ending in .png; a missing or undecodable file falls
     * back to the first two characters of the title.
     */
    void recentChannelSection(List<Catalog.Channel> recent) {
        if (recent.isEmpty()) return; heading(t("Recently watched channels", "最近观看频道"));
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row(); scroller.addView(row);
        for (Catalog.Channel channel : recent) {
            LinearLayout tile = column(); tile.setPadding(dp(12), dp(10), dp(12), dp(10));
            tile.setBackground(focusBackground());
            tile.setFocusable(true); tile.setClickable(true); tile.setTag("channel:"+channel.id());
            tile.setContentDescription(channel.title());
            ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); boolean logoShown=false;
            String path = channel.fields().getOrDefault("bitrate",""); 
            if(path.matches("[A-Za-z0-9_-]+\\.png")) try(InputStream stream=getAssets().open("ChannelLogos/"+path)){ android.graphics.Bitmap image=android.graphics.BitmapFactory.decodeStream(stream); if(image!=null){logo.setImageBitmap(image);logoShown=true;}}catch(IOException ignored){}
            if(logoShown)tile.addView(logo,new LinearLayout.LayoutParams(dp(132),dp(58))); else{TextView channelLabel=label(channel.title().substring(0,Math.min(2,channel.title().length())),24);channelLabel.setGravity(Gravity.CENTER);tile.addView(channelLabel,new LinearLayout.LayoutParams(dp(132),dp(58)));}
            TextView title=label(channel.title(),16);title.setMaxLines(2);title.setGravity(Gravity.CENTER);
            tile.setOnFocusChangeListener((v,focus)->{title.setTextColor(focus?Color.BLACK:Color.WHITE);tile.setScaleX(focus?1.03f:1f);tile.setScaleY(focus?1.03f:1f);});
            tile.addView(title,new LinearLayout.LayoutParams(dp(132),dp(48)));
            // Picking a recent channel starts live playback directly rather than opening the
            // guide.
            tile.setOnClickListener(v->play(new MediaStream.Route("live",null,0,channel,null,0),"h264.ts"));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);p.setMargins(dp(5),dp(6),dp(5),dp(6));row.addView(tile,p);
        }
        content.addView(scroller);
    }

    /**
     * Lays channels out as buttons, three per row; the guide flag decides whether a press opens
     * the guide or plays live. A long press toggles the favourite and confirms it with a toast.
     */
    void channelSection(String value, List<Catalog.Channel> channels, boolean guide) {
        if(channels.isEmpty())return; heading(value);
        for(int i=0;i<channels.size();i+=3){LinearLayout row=row(); for(int j=i;j<Math.min(i+3,channels.size());j++){Catalog.Channel channel=channels.get(j);Button b=button(channel.title(),()->{if(guide)openGuide(channel);else play(new MediaStream.Route("live",null,0,channel,null,0),"h264.ts");});b.setTag("channel:"+channel.id());b.setMinWidth(dp(205));b.setMinHeight(dp(72));b.setOnLongClickListener(v->{AppState.favoriteToggle(this,channel);Toast.makeText(this,t("Favorite updated","收藏已更新"),Toast.LENGTH_SHORT).show();return true;});row.addView(b);}content.addView(row);}    
    }

    void choose(String[] values, Consumer<String> selected) {
        new AlertDialog.Builder(this).setItems(values, (d, i) -> selected.accept(values[i])).show();
    }

    /**
     * An unknown stored preference gives index -1, which is shown as the first choice. Picking an
     * option saves it, re-reads the presentation and re-renders.
     */
    void appearance() {
        String[] values = {"auto", "comfortable", "cinema"};
        String[] labels = {t("Automatic · adapt to the TV", "自动 · 适应电视"),
                t("Comfortable · larger controls", "舒适 · 较大的控件"),
                t("Cinema · more room for content", "影院 · 显示更多内容")};
        int current = Arrays.asList(values).indexOf(presentation.preference);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(t("Interface size", "界面大小"))
                .setSingleChoiceItems(labels, Math.max(0, current), (d, which) -> {
                    AppState.prefs(this).edit().putString("appearanceDensity", values[which]).apply();
                    d.dismiss(); presentation = TVPresentation.read(this); render();
                })
                .setNegativeButton(t("Cancel","取消"), null).create();
        dialog.show(); dialog.getListView().requestFocus(); dialog.getListView().setSelection(Math.max(0, current));
    }

    /**
     * States are checked in the order added, so focus wins over selection and the selected look
     * only shows on an unfocused tab.
     */
    StateListDrawable navigationBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, TVPresentation.panel(0xFFF0F3F8, dp(20)));
        GradientDrawable selected = TVPresentation.panel(0xFF242333, dp(20));
        selected.setStroke(dp(1), 0xFF66503D); drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        drawable.addState(new int[0], TVPresentation.panel(0, dp(20))); return drawable;
    }

    void settings(){
        content.addView(button(t("Update Pelrivex","更新 Pelrivex"),updater::check));
        heading(t("Settings","设置"));
        Button appearance = button(t("Interface size", "界面大小") + ": " + presentation.preference, this::appearance);
        appearance.setTag("appearance"); appearance.setContentDescription("Interface size");
        content.addView(appearance);
        content.addView(label(presentation.displaySummary(),14));
        // The account label reads session.account whenever preview mode is off.
        content.addView(label(t("Account: ","账户：")+(AppState.demo?t("Offline preview","离线预览"):AppState.session.account),20));
        // Reauthorization runs on the worker through async(), so a failure gets the usual error
        // dialog.
        if(AppState.session!=null){content.addView(label(t("Subscription expires: ","订阅到期：")+AppState.session.metadata.getOrDefault("stoptime","—"),18));content.addView(button(t("Reauthorize","重新认证"),()->async(t("Reauthorizing…","正在重新认证…"),()->{AppState.session.authorize("movie",true);return true;},o->Toast.makeText(this,t("Reauthorized","认证完成"),Toast.LENGTH_SHORT).show())));}
        content.addView(button(t("Language","语言")+": "+AppState.language(this),()->languagePicker(this::render)));
        content.addView(button(t("Video pipeline test · H.264 / AAC","视频管线测试 · H.264 / AAC"),()->{AppState.route=null;AppState.fixture="h264.ts";leavingForPlayer=true;startActivity(new Intent(this,PlayerActivity.class));}));
        content.addView(button(t("Video pipeline test · HEVC / AAC","视频管线测试 · HEVC / AAC"),()->{AppState.route=null;AppState.fixture="hevc.ts";leavingForPlayer=true;startActivity(new Intent(this,PlayerActivity.class));}));
        // Sign-out cancels and invalidates any pending request, closes the session and drops the
        // catalog and cover caches before returning to the login form.
        content.addView(button(t("Sign Out / Leave preview","退出登录 / 退出预览"),()->new AlertDialog.Builder(this).setTitle(t("Sign out?","退出登录？")).setPositiveButton(t("Sign Out","退出登录"),(d,i)->{if(request!=null)request.cancel(true);generation++;if(AppState.session!=null)AppState.session.close();AppState.session=null;AppState.demo=false;categories.clear();items.clear();collectionCovers.clear();coverWaiters.clear();login();}).setNegativeButton(t("Cancel","取消"),null).show()));
        // The license text is read with a 32000 limit from the bounded stream; a read failure
        // shows nothing.
        content.addView(button(t("Third-party licenses","第三方许可"),()->{ try(InputStream stream=getAssets().open("ThirdParty/PL_MPEG-LICENSE.txt")){new AlertDialog.Builder(this).setTitle("PL_MPEG · MIT").setMessage(Protocol.text(Protocol.bounded(stream,32000))).setPositiveButton(t("Done","完成"),null).show();}catch(Exception ignored){}}));
        content.addView(label("Pelrivex Android TV "+BuildConfig.VERSION_NAME+" · Personal development build",15));
    }

    AppUpdater updater;
    ErrorReporter reporter;

    /**
     * While the guide is shown and active, the five media keys are consumed whole. Only the first
     * down press acts: rewind and fast forward shift the guide by 86400 seconds, one day, either
     * way, and play or pause calls present().
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int code=event.getKeyCode();
        if(liveGuide!=null&&liveGuide.isAttachedToWindow()&&liveGuide.active&&(code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||code==KeyEvent.KEYCODE_MEDIA_PLAY||code==KeyEvent.KEYCODE_MEDIA_PAUSE||code==KeyEvent.KEYCODE_MEDIA_REWIND||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)){
            if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);if(code==KeyEvent.KEYCODE_MEDIA_REWIND||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)liveGuide.shift(code==KeyEvent.KEYCODE_MEDIA_REWIND?-86400:86400);else liveGuide.present();}return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed(){
        // Back first invalidates any pending request and clears paging state so a late result
        // cannot redraw the screen being left.
        vodPageLoading = false; pendingGridFocus = -1; generation++; if(request!=null)request.cancel(true);
        if(loading!=null)loading.setVisibility(View.GONE);if(status!=null)status.setText("");
        // Back goes, in order: to a pushed root with its saved focus, from a category to the
        // collection list, from any other tab to Home, and finally to the system's default action.
        if(!back.isEmpty()){
            View previous = back.pop();
            root = (previous instanceof LinearLayout) ? (LinearLayout) previous : null;
            setContentView(previous); View focus=backFocus.remove(previous); if(focus!=null)focus.requestFocus();
        } else if(screen.equals("Movies & Series")&&selected!=null)loadRoot();else if(!screen.equals("Home")){screen="Home";render();}else super.onBackPressed();
    }
    /**
     * Resumes the updater and guide after returning from the player or another activity.
     */
    @Override protected void onResume(){super.onResume();if(updater!=null)updater.resume();if(liveGuide!=null)liveGuide.resume();leavingForPlayer=false;}
    /**
     * The guide is stopped and its repository paused while the activity is hidden.
     */
    @Override protected void onStop(){if(liveGuide!=null)liveGuide.stop();if(guideRepository!=null)guideRepository.pause();super.onStop();}
    /**
     * shutdownNow interrupts both worker threads, so any task still running stops before its
     * result is posted.
     */
    @Override protected void onDestroy(){if(liveGuide!=null)liveGuide.stop();if(guideRepository!=null)guideRepository.close();if(reporter!=null)reporter.close();if(updater!=null)updater.close();if(request!=null)request.cancel(true);work.shutdownNow();art.shutdownNow();super.onDestroy();}
}
