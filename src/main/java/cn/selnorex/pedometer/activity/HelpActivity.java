/*
 * Builds a help screen inside a Fragment. It shows the device serial number, the hardware version
 * and the app version, and it turns four rows into actions: three open web pages in a viewer and
 * the fourth writes a support email with a block of device details. The battery receiver is
 * registered in onResume and removed in onPause, and while it is registered it refreshes the
 * top-bar battery percentage and clock. onCreateView inflates and sets up the view once, and the
 * properties loaded then are read later by the click handler. A pager adapter and a page listener
 * work on the image, dot and title fields to drive a ViewPager.
 */
package cn.selnorex.pedometer.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class HelpActivity extends Fragment {
    private android.content.Intent mIntent;
    private android.os.Bundle bundle;
    private android.view.View rootView;

    private android.widget.RelativeLayout rl_question; // 常见问题
    private android.widget.RelativeLayout rl_service; // 条款与服务
    private android.widget.RelativeLayout download_layout;
    private android.widget.RelativeLayout layout_contact_support;

    private android.widget.TextView tv_title; // 标题
    private android.widget.TextView tv_SN;

    // 设备版本号
    private android.widget.TextView tv_hwver;

    private android.support.v4.view.ViewPager viewPager; // 翻页控件
    private android.webkit.WebView webview;
    private java.util.List<android.widget.ImageView> imageViews; // 滑动的图片集合

    private java.util.List<android.view.View> dots; // 小点查看图片集合

    /**
     * Index of the selected pager page, written by the page listener each time a page is selected.
     */
    private int currentItem = 0;

    /**
     * Loaded from a raw resource in initView; the click handler reads the terms address and the
     * support address from it, each with a built-in fallback.
     */
    private java.util.Properties props;

    private java.lang.String[] titles; // 图片标题
    private int[] imageResId; // 图片
    private final static java.lang.String TAG = "HelpActivity";
    private android.widget.TextView top_title_time;
    private android.widget.TextView top_title_battery;
    // 创建手机电量广播接受器

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        // Handles only battery-change broadcasts, and the clock is refreshed on the same event, so
        // the time shown moves forward only when a battery broadcast arrives.
        @Override
        public void onReceive(android.content.Context context,
                android.content.Intent intent) {

            java.lang.String action = intent.getAction();
            if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Scales the level to a percentage with integer division, e.g. level 45 with scale
                // 50 gives 4500 / 50 = 90; a missing level extra gives 0%.
                int battery = level * 100 / scale;
                android.util.Log.d(TAG, "===电量：" + battery + "%");
                top_title_battery.setText(battery + "%");

                // 显示当前系统时间
                java.text.SimpleDateFormat sDateFormat = new java.text.SimpleDateFormat(
                        "HH:mm");
                // 24-hour hours and minutes, e.g. "14:05".
                java.lang.String date = sDateFormat.format(new java.util.Date());
                top_title_time.setText(date);
            }
        }
    };
    private apps.utils.PropertiesUtil pu;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
            android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // rootView is cached in the field, so initView and setListeners run only on the first call
        // and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.help_view2, container, false);
            initView(); // 初始化控件
            setListeners(); // 初始化监听
        }

        return rootView;
    }

    private void initView() {
        // 读取属性文件
        pu = new apps.utils.PropertiesUtil();
        // Must run before props is read, since the click handler for terms and support depends on
        // it.
        pu.initResRawPropFile(getActivity(), R.raw.server);
        props = pu.getPropsObj();


        // 标题
        ((TextView) rootView.findViewById(android.support.v4.R.id.title)).setText(R.string.help1);

        top_title_time = rootView.findViewById(R.id.top_title_time);
        top_title_battery = rootView.findViewById(R.id.top_title_battery);

        tv_SN = rootView.findViewById(R.id.tv_Deivice_SN);

        download_layout = rootView.findViewById(R.id.download_layout);
        rl_question = rootView
                .findViewById(R.id.layout_frequently_asked_questions);
        rl_service = rootView.findViewById(R.id.layout_terms_service);
        layout_contact_support = rootView
                .findViewById(R.id.layout_contact_support);


        tv_hwver = rootView.findViewById(R.id.tv_help_hwver);


        // getSharePref returns an Object that is cast here; the last argument is passed through to
        // ConfigHelper as given.
        int ver_major = (int) apps.utils.ConfigHelper.getSharePref(
                getActivity(), "setting",
                "CURRENT_VER_MAJOR_ITEM",
                2);
        int ver_minor = (int) apps.utils.ConfigHelper.getSharePref(
                getActivity(), "setting",
                "CURRENT_VER_MINOR_ITEM",
                2);
        // Shows nothing when both parts are zero or below; otherwise major, a dot, then minor
        // padded to two digits, e.g. 1 and 5 give "1.05".
        if ((ver_major <= 0) && (ver_minor <= 0)) {
            tv_hwver.setText("");
        } else {

            tv_hwver.setText(String.valueOf(ver_major) + "." + String.format("%02d", ver_minor));
        }

        // 当前apk版本信息
        TextView textview_app_ver = rootView.findViewById(R.id.zefit_version_title);

        // Kept as the displayed version if the package lookup throws.
        String mAppVersion = "1.0";

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textview_app_ver.setText(getResources().getString(R.string.zefit_version) + mAppVersion);

        // D/N：仅显示20位的序列号
        String Sn = (String) apps.utils.ConfigHelper.getSharePref(getActivity(),
                "setting",
                "CURRENT_BIND_ID_ITEM", 1);
        // Only a serial of exactly 20 characters is shown; any other length leaves the bare "D/N:"
        // label.
        if (Sn.length() == 20)
            tv_SN.setText("D/N:" + Sn);
        else
            tv_SN.setText("D/N:");

    }

    public void setListeners() {// 初始化各监听
        // Each row gets its own listener instance, and all of them dispatch on the clicked view's
        // id.
        download_layout.setOnClickListener(new ClickListener());
        rl_question.setOnClickListener(new ClickListener());
        rl_service.setOnClickListener(new ClickListener());
        layout_contact_support.setOnClickListener(new ClickListener());
        rootView.findViewById(R.id.btn_help_return).setOnClickListener(this::btn_return_clicked);
    }


    /**
     * Starts MainActivity with a "dateType" extra, then finishes the hosting activity so the help
     * screen is not left behind it.
     */
    public void btn_return_clicked(View v) {
        Intent mIntent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "settings_item_key");
        mIntent.putExtras(bundle);
        getActivity().startActivity(mIntent);
        getActivity().finish();
        // 左进右出的切换效果。
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    class ClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(android.view.View v) {
            // Picks the action from the clicked row's id; ids not listed do nothing.
            switch (v.getId()) {
                case R.id.download_layout:
                    String pdfUrl = "http://www.brand.example/assets/user-guide-zecircle.pdf";
                    Intent viewIntent;
                    viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(pdfUrl));
                    startActivity(viewIntent);
                    break;
                case R.id.layout_frequently_asked_questions:
                    // The FAQ address comes from a string resource rather than the properties
                    // file.
                    String url = getString(R.string.qa_website);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    break;
                case R.id.layout_terms_service:
                    // Uses the property when present, otherwise the built-in address.
                    String strTerms = props.getProperty("server.terms.service.address", "http://www.brand.example/credits-legal-mentions/");
                    Log.d(TAG, "请求地址：" + strTerms);

                    Intent viewIntent2 = new Intent("android.intent.action.VIEW", Uri.parse(strTerms));
                    startActivity(viewIntent2);
                    break;
                case R.id.layout_contact_support:
                    String sEmail = props.getProperty("server.support.email", "support@brand.example"); // 转圈的反馈邮箱

                    Resources resources = getResources();
                    Configuration configuration = resources.getConfiguration();
                    Locale locale = configuration.locale;

                    String language = apps.utils.PublicData.currentLang;// 获取当前的手机语言设置
                    Log.e(TAG, "language=======" + language);
                    // Any language code ending in "ja" switches the recipient to the Japanese
                    // support address.
                    if (language.endsWith("ja")) { // 如果选择的是日语，就发送到日本的邮箱
                        sEmail = "support_japan@brand.example";
                    }
                    Log.d(TAG, "sEmail=======" + sEmail);
                    // EXTRA_EMAIL takes a String array; the same one-element array is also given
                    // as CC further down.
                    String[] email = new String[1];
                    email[0] = sEmail;

                    String Sn = (String) apps.utils.ConfigHelper.getSharePref(getActivity(),
                            "setting",
                            "CURRENT_BIND_ID_ITEM", 1);

                    String state = Environment.getExternalStorageState();

                    // Stays 0 unless external storage is mounted, so the email then reports 0.0 MB
                    // free.
                    long sdCardInfo = 0;
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File sdcardDir = Environment.getExternalStorageDirectory();
                        StatFs sf = new StatFs(sdcardDir.getPath());
                        long bSize = sf.getBlockSize();
                        long bCount = sf.getBlockCount();
                        long availBlocks = sf.getAvailableBlocks();
                        // Free bytes are the block size times the available block count, e.g. 4096
                        // × 262144 = 1073741824.
                        sdCardInfo = bSize * availBlocks;
                    }

                    // check if this device supports BLE
                    boolean isSupported = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                    // Get our bluetooth adapter
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Reported as not powered when the device has no default adapter.
                    boolean isPowered = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    // Prints each account whose name matches the email pattern to standard output.
                    Account[] accounts = AccountManager.get(getActivity()).getAccounts();
                    for (Account account : accounts) {
                        if (emailPattern.matcher(account.name).matches()) {
                            String possibleEmail = account.name;
                            String type = account.type;
                            System.out.println("name:" + possibleEmail + "\ntype:" + type);
                        }
                    }

                    // The stored account value is written into the email body.
                    String account = (String) apps.utils.ConfigHelper.getSharePref(getActivity(),
                            "setting",
                            "CURRENT_EMAIL_ITEM", 1);

                    String content = "";


                    // The body opens with two empty lines and then a divider, ahead of the
                    // diagnostic lines.
                    content += "\n\n";
                    content += "———————————————————————\n";
                    content += "D/N......" + Sn + "\n";
                    content += "System Name......Android OS\n";
                    content += "System Version......" + Build.VERSION.RELEASE + "\n";
                    // The first division truncates to whole KiB, then float division, ×10 and
                    // rounding keep one decimal, e.g. 1500000000 → 1464843 → 1430.51 → 14305 →
                    // 1430.5.
                    double freeSpaceMb = Math.round(1f * (sdCardInfo / 1024) / 1024 * 10) / 10.0;
                    content += "Free Space......" + freeSpaceMb + "MB\n";
                    content += "Bluetooth Supported......" + (isSupported ? "YES" : "No") + "\n";
                    content += "Bluetooth Powered......" + (isPowered ? "YES" : "No") + "\n";
                    content += "Background sync......" + "No" + "\n";
                    content += "Account......" + account + "\n";
                    content += "Time Zone......" + TimeZone.getDefault().getID();
                    // Raw offset in seconds, without daylight saving. The hour part truncates
                    // toward zero, e.g. +5:30 gives 19800 and "(GMT+5)", while −3:30 gives −12600
                    // and "(GMT-3)".
                    int offset = TimeZone.getDefault().getRawOffset() / 1000;
                    content += "(GMT" + (offset >= 0 ? "+" : "") + (offset / 60 / 60) + ")offset " + offset + "\n";
                    content += "\n———————————————————————\nError Logs";

                    // A send intent with a generic type, wrapped in a chooser with an empty title
                    // so the user picks the app.
                    Intent intent_email = new Intent(Intent.ACTION_SEND);
                    intent_email.setType("application/octet-stream");
                    intent_email.putExtra(Intent.EXTRA_EMAIL, email);
                    intent_email.putExtra(Intent.EXTRA_CC, email);
                    intent_email.putExtra(Intent.EXTRA_SUBJECT, "[ZeCircle Android APP] Help request");
                    intent_email.putExtra(Intent.EXTRA_TEXT, content);
                    startActivity(Intent.createChooser(intent_email, ""));
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is only active while the fragment
        // is resumed.
        getActivity().unregisterReceiver(mBatteryInfoReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Battery-change broadcasts are sticky, so registering delivers the current level at once
        // and fills the top bar on every resume.
        getActivity().registerReceiver(mBatteryInfoReceiver, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    /**
     * 填充ViewPager页面的适配器
     *
     */
    private class MyAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public int getCount() {
            // The page count comes from imageResId, so imageViews must hold at least that many
            // views.
            return imageResId.length;
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * Adds the prepared view for this position to the pager and returns that same view as the
         * page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((android.support.v4.view.ViewPager) container)
                    .addView(imageViews.get(position));
            return imageViews.get(position);
        }

        /**
         * Takes the view back out of the pager when the page leaves its kept range.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((android.support.v4.view.ViewPager) container)
                    .removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own views, so identity is enough to match them.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own to save.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    /**
     * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
     *
     *
     */
    private class MyPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

        /**
         * Holds the previously focused dot so it can be reset; it starts at 0, which treats the
         * first page's dot as focused.
         */
        private int oldPosition = 0;

        @Override
        public void onPageSelected(int position) {
            // Stores the new index, shows that page's title and moves the focused drawable from
            // the old dot to the new one; titles and dots are indexed by page position.
            currentItem = position;
            tv_title.setText(titles[position]);// 设置图片标题
            dots.get(oldPosition).setBackgroundResource(
                    R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(
                    R.drawable.dot_focused);
            oldPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

    }

}
