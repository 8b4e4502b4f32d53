/*
 * Shows one day of sleep records in a fragment and lets the user move between days or switch to
 * other views. onResume picks the selected day from the shared GlobalApp calendar, or the current
 * time if there is none, then redraws the date header and calls getSleepData. getSleepData opens a
 * progress dialog and asks CloudDataService for that day's window; the service reports back
 * through mHandler. On code 0, mHandler runs parseData, then showRealAndGoalData, then updateInfo,
 * and updateInfo rebuilds the chart in initSleepView. The fields calendar, mMapOneDaySleepTime and
 * the bed and wake-up timestamps are shared by these steps, so the order parse, then compute, then
 * draw matters. Navigation buttons and vertical swipes store the calendar in GlobalApp and
 * relaunch MainActivity with a dateType extra.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.UI.NewSleepPop;
import cn.selnorex.pedometer.UI.SleepRecordView;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportsEveryDate;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DBService2;
import cn.selnorex.pedometer.service.DataService;
import cn.selnorex.pedometer.service.DownloadSleepDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Day-level sleep page hosted by MainActivity; onCreateView casts the host to MainActivity to
 * register the swipe listener, so any other host activity fails there.
 */
public class TabSportsNewSleepDayActivity extends Fragment {

    /**
     * Kept across onCreateView calls so the layout is inflated and wired only once, even when a
     * ViewPager asks for the view again.
     */
    private View rootView;

    private static final String TAG = "TabSportsNewSleepDayAct";

    /**
     * Message code that parseData posts to mHandler when the response lacks the expected keys;
     * mHandler has no dedicated case for it, so it goes through the default branch.
     */
    private static final int HIDDEN_DIALOG = 999;

    /**
     * Sleep segments of the selected day, or null when there is none; showDayCalendar, parseData
     * and getDataFromLocal reset it to null, and initSleepView reads null as the empty state.
     */
    private Map<String, List<SleepTime>> mMapOneDaySleepTime;

    /**
     * Rebuilt by parseData from every "details" entry of the response, then grouped by DataService
     * into mMapOneDaySleepTime.
     */
    private List<SleepData> mDatas = null;

    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();

    private SportsEveryDate mSportsEveryDate;

    /**
     * Selected day; set in onResume, moved by showDayCalendar, and handed to GlobalApp before
     * MainActivity is relaunched.
     */
    private Calendar calendar;

    private DBService dbService;

    private DBService2 dbService2;

    private int currentDaySetpsDay = 0;

    // total sleep
    private int light_sleep_hours = 0;
    private int light_sleep_mins = 0;
    private int deep_sleep_hours = 0;
    private int deep_sleep_mins = 0;
    private int awake_times = 0;
    private int awake_hours = 0;
    private int awake_mins = 0;
    private int sleep_hours = 0;
    private int sleep_mins = 0;
    private int total_bed_hours = 0;
    private int total_bed_mins = 0;
    /**
     * Milliseconds of the first detail entry in the first data item; initSleepView formats it as
     * hour:minute in GMT for the bedtime label.
     */
    private long sleep_startbed_Time = 0;
    /**
     * Milliseconds of the last entry of a details array (the last array processed wins); shown as
     * the wake-up time.
     */
    private long sleep_wakeup_time = 0;

    /**
     * View code used by the navigation code: "4401" is set in init for this day view, and the
     * swipe listener acts only while it is still "4401".
     */
    private String commonShowType = "";

    private SimpleDateFormat df1;
    /**
     * Format used in showDayCalendar to compare today and the selected day as strings.
     */
    private SimpleDateFormat df2;
    /**
     * Full weekday name; used for the top label of past days and for the Japanese today label.
     */
    private SimpleDateFormat df3;

    /*** top **/
    private TextView title;
    private ImageButton btn_left;
    private ImageButton btn_share;
    // 添加时间导航栏
    private LinearLayout layout_top_title;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_months;
    private Button btn_sleep_report;
    private Button btn_sleep_set;

    /*** middle **/
    private TextView textview_top;
    private TextView textview_bottom;
    private ImageButton imagebutton_sub;
    private ImageButton imagebutton_add;
    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;
    private ImageView common_preAndNext_down;
    private ImageView common_show_split01;
    private ImageView common_show_split02;

    /*** bottom **/
    private LinearLayout sleepLayout; // 流动纹理空间----睡眠----常规

    private TextView textview_slept_hours;
    private TextView textview_slept_mins;
    private TextView textview_sleep_goal;

    private TextView tv_sleep_goal;

    private TextView tv_day_light;
    private TextView tv_day_deep;
    private TextView tv_day_awake;
    private TextView tv_sleep_wakeuptime;
    private TextView tv_sleep_bedTime;

    private LinearLayout sleeptime_layout; // 流动纹理空间----睡眠----睡眠时间

    private GlobalApp app;

    /**
     * 下面是网络数据的处理
     */
    private int slept_hours;
    private int slept_mins;
    /**
     * Percentage of the sleep target reached, computed in updateInfo and shown with a "%" suffix.
     */
    private int slept_goal;

    private String reqUrl = "";
    private String reqParams = "";
    /**
     * Recreated on each getCloudSleepData call; mHandler reads its respondBody when the request
     * reports success.
     */
    private CloudDataService cloudDataService;
    private String showTime = "";
    /**
     * Holds the dialog from the latest showProgressDialog call; each call replaces it, so only the
     * newest one is dismissed by mHandler or the receiver.
     */
    private ProgressDialog mProgressDialog = null;
    private int screenWidth;
    private int screenHeight;
    private NewSleepPop newSleepPop;
    public String respondBody = "";
    /**
     * Static, so the logical density set in init is shared by all instances; used to turn dp sizes
     * into pixels in initSleepView.
     */
    public static float scale = (float) 1.0;
    /**
     * Sleep goal in hours: 8 unless the stored preference is positive, in which case that value is
     * used.
     */
    private int targetSleep;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reacts to the sleep-download service: success closes the dialog and reloads the day from the
     * cloud, failure closes the dialog and shows a toast.
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String strAction = intent.getAction();

            Logger.i("TabSportsNewSleepDayAct", "BroadcastReceiver.action=" + strAction);

            if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(strAction)) {

                // getActivity() is checked because the broadcast can arrive after the fragment has
                // been detached.
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                // 获取数据
                getSleepData();
            } else if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL".equals(strAction)) {

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void printTime() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            app = (GlobalApp) getActivity().getApplication();
        }
        // 避免viewpage重复创建进行初始化操作
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_day, container, false);
            StartSleepActivity.isInSleepMode = false;
            // findView must run before init and setListeners, since both use the views it looks
            // up.
            findView();
            init();
            setListeners();
            ((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
        }

        return rootView;
    }

    /**
     * Loads cached sleep data from the local database for the selected day and the day before,
     * then keeps only the groups whose first segment ends on the selected day.
     */
    private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        // Selected day in epoch seconds, matched against each group's end time in seconds below.
        long selectedSeconds = c.getTimeInMillis() / 1000L;

        String endDate = sdf.format(c.getTime());
        // The window starts one day before the selected day, because a night's sleep can begin on
        // the previous date; Calendar handles month rollover, so the 1st gives the last day of the
        // previous month.
        c.add(Calendar.DAY_OF_MONTH, -1);
        String startDate = sdf.format(c.getTime());
        Log.d(TAG, "get local data region" + startDate + "  ," + endDate);

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // GMT formatter used only in the debug log below.
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
        // result is an out-parameter filled by the DB call. Code 2000 only shows the dialog and
        // leaves the list unread.
        int[] result = new int[1];

        List<SleepData> cachedList = dbService.getSleepCacheDataList(startDate, endDate, result);
        if (result[0] == 2000) {
            showProgressDialog();
        } else {
            Log.d(TAG, "return value: " + result[0]);
            for (SleepData sleepData : cachedList) {
                Log.d(TAG, "get time from db   time :" + sdf1.format(new Date(sleepData.sleep_time_stamp)) + " type: "
                        + sleepData.sleep_type);
            }
            // Groups the cached rows into one map per sleep session; only maps that contain a
            // "datetime" list are used.
            List<HashMap<String, List<SleepTime>>> listDayResult = DataService
                    .getOneDaySleepTimeListByDate2(cachedList);

            if (listDayResult != null) {
                Log.d(TAG, "listDay size :" + listDayResult.size());
            }
            // Cleared first so a day with no matching session stays null and initSleepView shows
            // the empty state.
            mMapOneDaySleepTime = null;
            if (listDayResult == null) {
                Log.d(TAG, "GetDayResult is Null");
            } else {
                for (HashMap<String, List<SleepTime>> li : listDayResult) {
                    if (li.get("datetime") != null) {
                        // endTime is in milliseconds; dividing by 1000 matches selectedSeconds,
                        // which is in seconds.
                        long endSeconds = li.get("datetime").get(0).endTime / 1000;
                        if (CommonUtil.isSameDay(selectedSeconds, endSeconds)) {
                            // Created lazily, only when at least one session matches, which keeps
                            // the null meaning "no data".
                            if (mMapOneDaySleepTime == null) {
                                mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
                            }
                            // Merges the matching session into the day map, so several sessions
                            // ending on the same day are combined.
                            CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime, li);
                            Log.d(TAG, " In same day : UTC" + endSeconds + ",local" + selectedSeconds);
                        } else {
                            Log.d(TAG, "Not in same day : UTC" + endSeconds + ",local" + selectedSeconds);
                        }
                    }

                }
            }
        }
    }

    /**
     * Single entry point for reloading: it shows the progress dialog and then starts the cloud
     * request for the current calendar, if the fragment is attached.
     */
    private void getSleepData() {
        Log.d(TAG, "--->getSleepData(): getCloudSleepData()");
        showProgressDialog();
        if (getActivity() != null)
            getCloudSleepData(calendar);
    }

    private void findView() {

        title = (TextView) rootView.findViewById(android.support.v4.R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

        layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);

        tv_day = (TextView) rootView.findViewById(R.id.tv_day);
        tv_week = (TextView) rootView.findViewById(R.id.tv_week);
        tv_months = (TextView) rootView.findViewById(R.id.tv_months);

        btn_sleep_report = (Button) rootView.findViewById(R.id.btn_sleep_report);
        btn_sleep_set = (Button) rootView.findViewById(R.id.btn_sleep_set);

        textview_top = (TextView) rootView.findViewById(R.id.textview_top);
        textview_top.setOnClickListener(dateClick);
        textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
        imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
        imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);

        sleepLayout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
        textview_slept_hours = (TextView) rootView.findViewById(R.id.textview_slept_hours);
        textview_slept_mins = (TextView) rootView.findViewById(R.id.textview_slept_mins);
        textview_sleep_goal = (TextView) rootView.findViewById(R.id.textview_sleep_goal);
        tv_sleep_goal = (TextView) rootView.findViewById(R.id.tv_sleep_goal2);

        tv_day_light = (TextView) rootView.findViewById(R.id.tv_day_light);
        tv_day_deep = (TextView) rootView.findViewById(R.id.tv_day_deep);
        tv_day_awake = (TextView) rootView.findViewById(R.id.tv_day_awake);
        tv_sleep_wakeuptime = (TextView) rootView.findViewById(R.id.sleep_wakeuptime);
        tv_sleep_bedTime = (TextView) rootView.findViewById(R.id.sleep_bedtime);
        sleeptime_layout = (LinearLayout) rootView.findViewById(R.id.sleeptime2_layout);
        // Hidden until initSleepView has data to show the bed and wake-up times.
        sleeptime_layout.setVisibility(View.INVISIBLE);
    }

    private void init() {

        title.setVisibility(View.GONE);

        layout_top_title.setVisibility(View.VISIBLE);

        tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
        textview_top.setVisibility(View.VISIBLE);

        commonShowType = "4401";

        // 获取实际的宽度高度像素
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);

        // dm.density为逻辑密度
        scale = dm.density;

        df1 = new SimpleDateFormat("E,MM-dd-yyyy");
        df2 = new SimpleDateFormat("MM-dd-yyyy");
        df3 = new SimpleDateFormat("EEEE");

        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);

        // Needs an attached activity, which holds here because init runs from onCreateView.
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());
    }

    /**
     * Every navigation control shares clickLister, which switches on the view id.
     */
    public void setListeners() {
        btn_left.setOnClickListener(clickLister);
        btn_share.setOnClickListener(clickLister);
        imagebutton_sub.setOnClickListener(clickLister);
        imagebutton_add.setOnClickListener(clickLister);
        btn_sleep_report.setOnClickListener(clickLister);
        btn_sleep_set.setOnClickListener(clickLister);
        tv_week.setOnClickListener(clickLister);
        tv_months.setOnClickListener(clickLister);
    }

    /**
     * Opens a date picker that starts on the selected day and moves the view to the picked date.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.textview_top: {
                Calendar cal = Calendar.getInstance();
                cal.setTime(calendar.getTime());
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Runs only while the picker view is still on screen.
                        if (view.isShown()) {
                            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                            dayFormat.setTimeZone(TimeZone.getDefault());
                            Date pickedDate = null;
                            try {
                                // Builds a yyyyMMdd string from the picker values; the month index
                                // is zero-based, so monthOfYear 2 and dayOfMonth 5 give "0305"
                                // after the year.
                                pickedDate = dayFormat.parse(year + String.format("%02d", (monthOfYear + 1))
                                        + String.format("%02d", dayOfMonth));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Day difference between the picked date and today; a positive value
                            // means a future date, which is refused with a toast.
                            int offset = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000) - TimesrUtils
                                    .getUnixDate(System.currentTimeMillis() / 1000));
                            if (offset > 0) {
                                Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            } else {
                                // Recomputed against the selected day, not today, because
                                // showDayCalendar moves the calendar relative to where it is; with
                                // today selected and a date three days back picked, offset is -3.
                                offset = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000) - TimesrUtils
                                        .getUnixDate(calendar.getTimeInMillis() / 1000));
                                showDayCalendar(offset);
                                getSleepData();
                            }
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
                break;
            default:
                break;
            }
        }
    };

    // 监听器
    View.OnClickListener clickLister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            // Returns to MainActivity with an empty dateType and closes the current activity.
            case R.id.btn_left:
                Intent mIntent0 = new Intent(getActivity(), MainActivity.class);
                Bundle bundle0 = new Bundle();
                bundle0.putString("dateType", "");
                mIntent0.putExtras(bundle0);
                getActivity().startActivity(mIntent0);
                getActivity().finish();
                break;

            case R.id.btn_right_share:
                CommonUtil.showShareView(getActivity());
                break;

            case R.id.imagebutton_sub:
                // Moving back a day never passes today, so the reload always follows.
                showDayCalendar(-1);
                getSleepData();// 加载数据
                break;

            case R.id.imagebutton_add:
                // Reloads only when showDayCalendar accepted the move; a step past today is undone
                // and returns false.
                if (showDayCalendar(1)) {
                    getSleepData();// 加载数据
                }
                break;

            case R.id.btn_sleep_report:
                // Stores the calendar in GlobalApp before relaunching, so the report view and this
                // fragment's next onResume read the same day.
                commonShowType = "440101";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠天汇总：" + commonShowType);
                // 把日历存到application中
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String curDay = sdf.format(calendar.getTime());
                if (app != null) {
                    app.setCalendar(calendar);
                    app.setCurDate(calendar.getTime());
                    app.setCurDateStr(curDay);
                }

                Intent mIntent = new Intent(getActivity(), MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("dateType", "440101");
                mIntent.putExtras(bundle);
                getActivity().startActivity(mIntent);
                getActivity().finish();

                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);

                break;

            case R.id.btn_sleep_set:
                setSleep(v);
                break;
            case R.id.tv_week:
                commonShowType = "4402";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠周：" + commonShowType);

                // 把日历存到application中
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                String curDay1 = sdf1.format(calendar.getTime());
                if (app != null) {
                    app.setCalendar(calendar);
                    app.setCurDate(calendar.getTime());
                    app.setCurDateStr(curDay1);
                }

                Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("dateType", "4402");
                mIntent1.putExtras(bundle1);
                getActivity().startActivity(mIntent1);
                getActivity().finish();

                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);

                break;

            case R.id.tv_months:
                // Unlike the report and week cases, this one does not store the calendar in
                // GlobalApp before relaunching.
                commonShowType = "4403";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠月：" + commonShowType);
                Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("dateType", "4403");
                mIntent2.putExtras(bundle2);
                getActivity().startActivity(mIntent2);
                getActivity().finish();

                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onResume() {

        Logger.w(TAG, "onResume()-->");

        targetSleep = 8;
        // The stored preference replaces the default of 8 only when it is positive.
        int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);

        if (shpSleep > 0) {
            targetSleep = shpSleep;
        }

        Log.d(TAG, "<<==Global App:" + app);

        if (app != null) {
            Log.d(TAG, "<<==Global App is not null");
            // Taking the calendar from GlobalApp keeps the day chosen before MainActivity was
            // relaunched.
            calendar = app.getCalendar();
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

        } else {
            Log.d(TAG, "<<==Global App is null");
            calendar = Calendar.getInstance();
        }

        title.setText(R.string.sports_title);
        textview_top.setText(getString(R.string.today));

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Language code of the current configuration decides the date layout and label case below.
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);

        if ("en".equals(language)) {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            // The day is parsed from its two-digit form to pick the English suffix: "01" gives 1
            // and "1st", 22 gives "22nd", while 11, 12 and 13 fall to the default and get "th".
            switch (Integer.parseInt(day)) {
            case 1:
            case 21:
            case 31:
                textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
                break;
            case 2:
            case 22:
                textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
                break;
            case 3:
            case 23:
                textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
                break;
            default:
                textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
                break;
            }

            // English labels are shown in upper case; other languages use the string as is.
            tv_day_light.setText(getString(R.string.light_sleep).toUpperCase());
            tv_day_deep.setText(getString(R.string.deep_sleep).toUpperCase());
            tv_day_awake.setText(getString(R.string.awake_times).toUpperCase());

        } else if ("zh".equals(language)) {

            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(year + "年" + month + "月" + day + "日");

            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        } else {

            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(week + " " + day + " " + month + " " + year);

            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        }
        // showDayCalendar(0) moves nothing but rewrites the top and bottom labels for today or a
        // past day and stores the calendar in GlobalApp, replacing the labels set above.
        showDayCalendar(0);
        getSleepData();// 加载数据
        Log.d(TAG, "--->onResume(): call getSleepData()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }

    /**
     * Rebuilds the chart area; the null check uses the field mMapOneDaySleepTime, and the
     * parameter is only passed on to the chart view.
     */
    private void initSleepView(Map<String, List<SleepTime>> datas) {
        // Old chart views are removed first, so the empty state leaves the area blank.
        sleepLayout.removeAllViews();
        if (mMapOneDaySleepTime == null) {
            sleeptime_layout.setVisibility(View.INVISIBLE);

        } else {
            Calendar cal = Calendar.getInstance();
            // Both times are read as GMT clock fields, so a stored value of 3,600,000 ms is shown
            // as "01:00".
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));

            cal.setTimeInMillis(sleep_startbed_Time);
            tv_sleep_bedTime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":"
                    + String.format("%02d", cal.get(Calendar.MINUTE)));

            cal.setTimeInMillis(sleep_wakeup_time);
            tv_sleep_wakeuptime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":"
                    + String.format("%02d", cal.get(Calendar.MINUTE)));

            sleeptime_layout.setVisibility(View.VISIBLE);
            SleepRecordView view = new SleepRecordView(rootView.getContext());
            // Chart is the screen width minus 40 dp wide and 378 dp tall; a 1080 px wide screen at
            // density 3 gives 960 by 1134 px.
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - 40 * scale),
                    (int) (378 * scale)));
            view.setContentSize((int) (screenWidth - 40 * scale), (int) (378 * scale));
            view.setData(datas);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            sleepLayout.addView(view);
        }

    }

    /**
     * 按照日期的方式来显示,计算日历加天
     * 
     * @param addDay （对于天来说就是1或者-1）
     * @return 日期超过今天时 false，否则 true
     */
    public boolean showDayCalendar(int addDay) {

        // Cleared before the move, so the previous day's data is not reused while the new day
        // loads.
        mMapOneDaySleepTime = null;
        calendar.add(Calendar.DAY_OF_MONTH, addDay);
        // 日期超过今天 (days are compared, so the time of day the calendar carries does not count)
        if (TimesrUtils.getUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils
                .getUnixDate(System.currentTimeMillis() / 1000)) {
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            calendar.add(Calendar.DAY_OF_MONTH, -addDay);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());

            // 把日历存到application中
            if (app != null) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
            return false;
        } else {

            // Today and the selected day are compared as MM-dd-yyyy strings, so the time of day
            // does not matter.
            String today = df2.format(new Date());
            String curDate = df2.format(calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            // 把日历存到application中
            if (app != null) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);

            // Today shows the "today" string on top and a full date below; other days show the
            // upper-case weekday on top instead.
            if (today.equals(curDate)) {// 判断是否当天
                textview_top.setText(getString(R.string.today));

                if ("en".equals(language)) {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
                        break;
                    default:
                        textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
                        break;
                    }

                } else if ("zh".equals(language)) {
                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else if ("ja".equals(language)) {
                    // Japanese adds the weekday after the date, because the top label already says
                    // "today".
                    String week = df3.format(calendar.getTime());
                    String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日" + " " + week);
                } else {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(week + " " + day + " " + month + " " + year);
                }

            } else {
                // For past days the weekday moves to the top label, so the lines below leave it
                // out of the bottom label.
                textview_top.setText(df3.format(calendar.getTime()).toUpperCase());

                if ("en".equals(language)) {
                    String month = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

                    switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText(month + " " + day + "st " + year);
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText(month + " " + day + "nd " + year);
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText(month + " " + day + "rd " + year);
                        break;
                    default:
                        textview_bottom.setText(month + " " + day + "th " + year);
                        break;
                    }

                } else if ("zh".equals(language)) {
                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else if ("ja".equals(language)) {
                    df3.format(calendar.getTime());
                    String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else {
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(day + " " + month + " " + year);
                }
            }

            return true;
        }

    }

    /**
     * 从commonShowType中拆分出显示类型
     */
    public void showRealAndGoalData() {

        // Splits commonShowType into two two-character parts, e.g. "4401" gives real_goal "44" and
        // showStepType "01"; codes shorter than four characters keep the defaults "1" and "".
        String real_goal = "1";
        String showStepType = "";

        if (!"".equals(commonShowType)) {
            if (commonShowType.length() >= 4) {
                showStepType = commonShowType.substring(2, 4);
                real_goal = commonShowType.substring(0, 2);
            }
        }

    }

    /**
     * Requests the cloud sleep records for the day held by the given calendar; the answer arrives
     * later in mHandler.
     */
    public void getCloudSleepData(Calendar calendar) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(calendar.getTime());

        TimeZone tz = TimeZone.getDefault();
        // Raw offset of the default zone in milliseconds, without daylight saving; UTC+8 gives
        // 28,800,000.
        int offset = tz.getRawOffset();

        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        // Window start is the getTimesMorning seconds value times 1000 plus the raw offset; if it
        // returns S, start is S*1000 + offset.
        long startTime = (TimesrUtils.getTimesMorning(c) * 1000L) + offset;

        // End is exactly 24 hours, or 86,400,000 ms, after the start.
        long endTime = ((TimesrUtils.getTimesMorning(c) + 24 * 3600) * 1000L) + offset;

        // A new service is created for each request with mHandler as the callback target.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudSleepRecordData(startTime, endTime);
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * Creates a fresh dialog on every call and replaces the stored one; only the newest reference
     * is dismissed later.
     */
    public void showProgressDialog() {
        if (getActivity() != null) {
            String title = getString(R.string.app_name);
            String message = getString(R.string.login_loading);
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
            if (getActivity() != null) {
                mProgressDialog.show();
            }
        }

    }

    /**
     * Receives the cloud service results: each code from -4 to 4 dismisses the dialog, and only 0
     * also parses the response and refreshes the screen.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -4: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }

            }
                break;
            case -3: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
            }
                break;
            case -2: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }

            }
                break;
            case -1: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }

            }
                break;
            case 0: {
                Log.d(TAG, (String) msg.obj);

                // Read again here because the service has finished by the time it reports code 0.
                respondBody = cloudDataService.respondBody;
                Log.d(TAG, ">>结果：" + respondBody);
                // parseData must run before updateInfo, since updateInfo reads the map and times
                // that parseData sets.
                parseData(respondBody);

                // 封装数据
                showRealAndGoalData();
                updateInfo();

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }

            }
                break;

            case 1: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
            }
                break;
            case 2: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
            }
                break;
            case 3: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }

            }
                break;
            case 4: {
                Log.d(TAG, (String) msg.obj);

                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
            }
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Parses the cloud JSON into mDatas and mMapOneDaySleepTime and records the bed and wake-up
     * timestamps.
     */
    private void parseData(String respondBody) {
        // 解析获取的数据
        try {

            // Reset first, so an error, a non-"0" result or an empty data array all leave the day
            // empty.
            mMapOneDaySleepTime = null;

            // Cheap check that all three keys appear in the raw text before a full parse;
            // otherwise HIDDEN_DIALOG is posted.
            if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1
                    && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj;

                jsonObj = new JSONObject(respondBody);

                String result = jsonObj.getString("result");

                // Only a "result" of "0" is used; any other value leaves the map null.
                if ("0".equals(result)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");

                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    Log.d(TAG, "sleep respondBodydata : " + respondBody);
                    mDatas = new ArrayList<SleepData>();

                    if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // 获取到jsonarray
                            JSONArray jsonArray2 = json.getJSONArray("details");
                            if (jsonArray2 != null && !"".equals(jsonArray2) && jsonArray2.length() > 0) {
                                // 根据返回的details jsonarray逐条赋值
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    JSONObject json2 = jsonArray2.getJSONObject(j);

                                    int id = json2.getInt("id");
                                    int sleep_type = json2.getInt("status");
                                    long sleep_time_stamp = json2.getLong("startTime");// 毫秒
                                    // The very first entry sets the bedtime; for other entries,
                                    // the last entry of each details array sets the wake-up time.
                                    // With two arrays of three entries, the wake-up time comes
                                    // from the second array's third entry.
                                    if (i == 0 && j == 0) {
                                        sleep_startbed_Time = sleep_time_stamp;
                                    } else {
                                        if (j == jsonArray2.length() - 1) {
                                            sleep_wakeup_time = sleep_time_stamp;
                                        }
                                    }

                                    SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);

                                    Logger.i(TAG, "getSleepDataList->mData=" + mData);

                                    mDatas.add(mData);

                                }

                            }

                        }

                        // Built only when the data array is not empty; otherwise the map stays
                        // null from the reset above.
                        mMapOneDaySleepTime = DataService.getOneDaySleepTimeList2(mDatas);
                    }
                }
            } else {
                Log.d(TAG, "==>>HIDDEN_DIALOG!");
                mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析完json数据，更新所有项数据前，进行一系列数据处理
     */
    public void updateInfo() {

        // DataService totals are in milliseconds; dividing by 1000 gives seconds for all the
        // splits below.
        long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000L;
        long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000L;
        Log.d(TAG, "-----------3222:" + intLightSleep + "|" + intDeepSleep);
        // Hours and minutes of light plus deep sleep; 27,000 s gives 7 h and 30 min.
        slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
        slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;
        long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000L;
        awake_times = DataService.awakeTimes(mMapOneDaySleepTime);
        int targetHours = 8;
        try {
            // Cast of the stored preference; if it fails, the exception is logged and 8 hours is
            // kept.
            targetHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (targetHours < 1) {
            targetHours = 8;
        }
        // Sleep seconds times 100 over target hours times 3600, rounded; 27,000 s with an 8 h
        // target gives 45,000 / 480 = 93.75, shown as 94.
        slept_goal = (int) Math.rint(((float) (intLightSleep + intDeepSleep) * 100F / 60F) / (60 * targetHours));

        light_sleep_hours = (int) intLightSleep / 3600;
        light_sleep_mins = (int) intLightSleep / 60 % 60;
        deep_sleep_hours = (int) intDeepSleep / 3600;
        deep_sleep_mins = (int) intDeepSleep / 60 % 60;
        awake_hours = (int) intAwakeDayTime / 3600;
        awake_mins = (int) intAwakeDayTime / 60 % 60;
        // Time in bed counts awake time as well as light and deep sleep.
        long sleep = intLightSleep + intDeepSleep + intAwakeDayTime;
        total_bed_hours = (int) sleep / 3600;
        total_bed_mins = (int) sleep / 60 % 60;

        // The chart is rebuilt before the summary numbers are written.
        initSleepView(mMapOneDaySleepTime);

        textview_slept_hours.setText(slept_hours + "");
        textview_slept_mins.setText(slept_mins + "");
        textview_sleep_goal.setText(slept_goal + "%");
    }

    /**
     * 后台线程获取db data并进行时间戳转换
     */
    private class CommonThreadGetDBData extends Thread {
        @Override
        public synchronized void run() {
            Log.d(TAG, ">>进入CommonThreadGetDBData：");

            // Same totals as updateInfo, but from the local database for the selected day,
            // computed on a background thread.
            List<SleepData> mSleepDataList = dbService.getSleepDataList(calendar);
            mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);

            long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;

            long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
            slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
            slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;

            long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
            awake_times = DataService.awakeTimes(mMapOneDaySleepTime);

            // Target hours below 1 fall back to 8, as in updateInfo.
            int targetHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
            if (targetHours < 1) {
                targetHours = 8;
            }
            slept_goal = (int) Math.rint(((float) (intLightSleep + intDeepSleep) * 100F / 60F) / (60 * targetHours));

            light_sleep_hours = (int) intLightSleep / 3600;
            light_sleep_mins = (int) intLightSleep / 60 % 60;

            deep_sleep_hours = (int) intDeepSleep / 3600;
            deep_sleep_mins = (int) intDeepSleep / 60 % 60;

            awake_hours = (int) intAwakeDayTime / 3600;
            awake_mins = (int) intAwakeDayTime / 60 % 60;

            long sleep = intLightSleep + intDeepSleep + intAwakeDayTime;
            total_bed_hours = (int) sleep / 3600;
            total_bed_mins = (int) sleep / 60 % 60;

            // Views may only be changed on the UI thread, so the results are posted there, and
            // only while the fragment is attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 封装数据
                        showRealAndGoalData();
                        Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>" + commonShowType);

                        if ("4401".equals(commonShowType)) {
                        }
                        initSleepView(mMapOneDaySleepTime);
                        textview_slept_hours.setText(slept_hours + "");
                        textview_slept_mins.setText(slept_mins + "");
                        textview_sleep_goal.setText(slept_goal + "%");
                    }
                });
            }

        }
    }

    /**
     * Replaces any open sleep popup with a new one whose buttons add a record, start sleep
     * tracking or close it.
     */
    public void setSleep(View view) {
        // 取消弹出窗口的效果
        if (newSleepPop != null) {
            newSleepPop.dismiss();
            newSleepPop = null;
        }
        // Always true after the block above, so a new popup is built on every call.
        if (newSleepPop == null) {
            newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    switch (v.getId()) {

                    // Opens MainActivity with dateType "4404" and closes this activity.
                    case R.id.sleepWheelAdd:
                        System.out.println(">>>22");
                        Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("dateType", "4404");
                        mIntent2.putExtras(bundle2);
                        getActivity().startActivity(mIntent2);
                        getActivity().finish();

                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                                R.anim.slide_out_to_top);
                        newSleepPop.dismiss();
                        break;

                    case R.id.sleepWheelStart:

                        // Goes on only when DialogUtil.checkFw204 returns false.
                        if (!DialogUtil.checkFw204(getActivity(), false, true)) {
                            System.out.println(">>>11");
                            // Sleep mode is refused while sport data is syncing; the alert
                            // explains that the setting failed.
                            if (PublicData.isSynningSportData) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                                return;
                            }

                            BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
                                    .getSystemService(
                                            getActivity().BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            // A null adapter means the device has no Bluetooth, so tracking cannot
                            // start.
                            if (mBluetoothAdapter == null) {
                                Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }// Ensures bluetooth is enabled on the device
                            // If Bluetooth is off, the system enable prompt is shown and the user
                            // must tap start again afterwards.
                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivity(enableBtIntent);
                                return;
                            }

                            // Starts sleep tracking in StartSleepActivity without finishing the
                            // current activity.
                            Intent mIntent = new Intent(getActivity(), StartSleepActivity.class);
                            getActivity().startActivity(mIntent);
                            getActivity().overridePendingTransition(R.anim.slide_left_in,
                                    R.anim.slide_right_out);
                            newSleepPop.dismiss();
                        }
                        break;

                    case R.id.sleepWheelCancel:
                        System.out.println(">>>33");
                        newSleepPop.dismiss();
                        break;

                    default:
                        newSleepPop.dismiss();
                        break;
                    }

                }
            });
        }
        // 显示窗口，设置layout在PopupWindow中显示的位置
        newSleepPop.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.CENTER_HORIZONTAL
                | Gravity.BOTTOM, 0, 0);

    }

    /**
     * Touch coordinates saved on finger down and finger up to detect a swipe.
     */
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;

    /**
     * Swipe handler fed by MainActivity: a vertical move of more than 200 px in the day view
     * switches screens.
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {

            }

            // 当手指按下的时候
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Start point of the gesture, compared with the end point on ACTION_UP.
                x1 = event.getX();
                y1 = event.getY();
            }
            // 当手指离开的时候
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);

                // 从下到上
                if (y1 - y2 > 200) {
                    // Upward swipe, e.g. y1 900 and y2 600 differ by 300; it opens the "440101"
                    // view after storing the calendar.
                    if (("4401").equals(commonShowType)) {
                        commonShowType = "440101";
                        Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);

                        // 把日历存到application中
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "440101");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();

                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
                                R.anim.slide_out_to_top);
                    }

                }
                // 从上到下
                else if (y2 - y1 > 200) {
                    // Downward swipe goes back to MainActivity with an empty dateType; the
                    // vertical checks come first, so a diagonal move that passes 200 px is handled
                    // as vertical.
                    if (("4401").equals(commonShowType)) {
                        // 把日历存到application中
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();

                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    }

                }
                // 从右到左
                else if (x1 - x2 > 50) {
                }
                // 从左到右
                else if (x2 - x1 > 50) {
                }

            }

        }

    };

}
