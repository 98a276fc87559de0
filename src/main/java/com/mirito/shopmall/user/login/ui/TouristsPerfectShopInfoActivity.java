/*
 * Collects a visitor's shop profile before entry to the app. It fetches choice tags from the
 * server, shows them in one RecyclerView, and posts the chosen opening time, business hours,
 * interest tags and located city. reload() fills the shared items list and the two section counts,
 * which buildLayoutHelpers() and every position test in the adapter read, so the list must be
 * filled before the layout and adapter are built. Location permission is checked on create and
 * again on return from system settings; once granted, a location client overwrites the default
 * city and coordinates with its fixes. Submitting stores the result locally, loads app settings,
 * and finishes with RESULT_OK only when those settings arrive.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.callback.YJPModelCallback;
import com.vellalix.common.rsbean.TouristsTag;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.DisplayUtil;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.RSTouristsInfo;
import com.vellalix.commonbusiness.businessmodel.RequestTouristsInfo;
import com.vellalix.commonbusiness.businessmodel.base.RQData;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;
import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;
import com.vellalix.commonbusiness.common.tools.PermissionDialog;
import com.vellalix.main.presenter.GetAppSettingPresenter;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouristsPerfectShopInfoActivity extends BaseActivity {
  /**
   * Flat row list in display order: each non-empty section adds a title row and then its options,
   * and the tag section adds a hint row after its title; adapter positions index straight into
   * this list.
   */
  private List<String> items = new ArrayList<>();

  private RecyclerView recyclerView;

  private VirtualLayoutManager layoutManager;

  /**
   * Number of opening-time options, left at zero when the server sends none; the adapter works out
   * every section boundary from this and businessHoursCount.
   */
  private int openStoreTimeCount;

  private int businessHoursCount;

  /**
   * Tag texts, not positions, that are currently picked; the click handler caps them at four and
   * they are sent as they are on submit.
   */
  private ArrayList<String> selectedTags = new ArrayList<>();

  // Choices are kept by row position, since a row's holder is reused for other rows when the list scrolls.
  private int selectedOpenTimePosition = -1;

  /**
   * -1 means nothing is chosen; otherwise this is the index into items of the picked
   * business-hours row.
   */
  private int selectedBusinessHourPosition = -1;

  private TextView openAppButton;

  private AMapLocationClient locationClient;

  /**
   * Sent on submit unless a location fix replaces it, and also stored as the city when the
   * server's response has no city name.
   */
  private String cityName = "南京市";

  /**
   * Latitude and longitude stay 0.0 unless a successful fix arrives.
   */
  private double latitude;

  private double longitude;

  /**
   * Set just before the app settings screen opens, so that onResume checks the permission again
   * once and then clears it.
   */
  private boolean returnedFromSettings;

  @Override
  protected String setPageName() {
    return "游客导航";
  }

  @Override
  protected void onSubCreate(Bundle savedInstanceState) {
    setContentView(R.layout.login_activity_tourists_perfect_shop_info);
    // Location starts before the list loads, so a fix can arrive while the visitor is still
    // choosing.
    checkLocationPermission();
    init("游客引导页");

    recyclerView = findViewById(R.id.recyclerview);
    openAppButton = findViewById(R.id.openApp);

    layoutManager = new VirtualLayoutManager(mContext);
    recyclerView.setLayoutManager(layoutManager);

    openAppButton.setOnClickListener(this);

    // The adapter is attached only after the tag request succeeds, so the list stays empty until
    // then.
    reload();
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.openApp) {
      submitTouristsInfo();
    }
  }

  public void checkLocationPermission(){
    // Below Android M permissions are granted at install time, so location starts at once;
    // otherwise a missing fine or coarse permission leads either to the explanation dialog (the
    // system asks for a rationale after an earlier denial) or to a direct request with code 4,
    // which onRequestPermissionsResult handles.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      boolean fineLocationPermissionDenied = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

      boolean coarseLocationPermissionDenied = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;


      if (fineLocationPermissionDenied || coarseLocationPermissionDenied)
      {

        boolean isFineLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.ACCESS_FINE_LOCATION);

        boolean isCoarseLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.ACCESS_COARSE_LOCATION);
        if (isFineLocationPermission || isCoarseLocationPermission)
        {
          // 用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
          showPermissionDialog();

        }else {

          // 用户没有拒绝过或者勾选了不再提醒选择禁止后 会弹出直接弹出权限申请对话框
          ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
        }

      }else {

        startLocation();
      }
    } else {

      startLocation();
    }

  }

  /**
   * The left button only closes the dialog; the right button sets the return flag and opens this
   * app's details page in system settings, where location can be granted by hand.
   */
  PermissionDialog.PermissionListener permissionListener = new PermissionDialog.PermissionListener() {
    @Override
    public void onLeftBtn(PermissionDialog dialog) {
      dialog.dismiss();
    }

    @Override
    public void onRightBtn(PermissionDialog dialog) {
      // 打开系统应用的设置界面
      returnedFromSettings = true;
      Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      localIntent.setData(Uri.fromParts("package", getPackageName(), null));
      startActivity(localIntent);
      dialog.dismiss();
    }
  };

  private void showPermissionDialog() {

    PermissionDialog dialog = new PermissionDialog(mContext);
    dialog.setMessage(R.string.permission_location);
    dialog.setListener(permissionListener);
    dialog.show();
  }

  private void startLocation() {
    // Each call makes a new client; the listener keeps only fixes with error code 0 and a
    // non-empty city, and each such fix overwrites the last, so the latest good fix is what gets
    // submitted.
    locationClient = new AMapLocationClient(mContext);
    locationClient.setLocationListener(new AMapLocationListener() {
      @Override
      public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null && !StringUtil.isEmpty(aMapLocation.getCity()) && aMapLocation.getErrorCode() == 0) {
          cityName = aMapLocation.getCity();
          latitude = aMapLocation.getLatitude();
          longitude = aMapLocation.getLongitude();
        }
      }
    });
    locationClient.startLocation();
  }

  /**
   * 获取游客选择标签
   */
  private void fillTagItems(TouristsTag tag) {
    // Appends to items without clearing it, and sets a count only for a non-empty section so an
    // absent one stays zero. Example: 3 opening times, 2 business hours and 5 tags give 14 rows:
    // title 0, options 1–3, title 4, options 5–6, title 7, hint 8, tags 9–13.
    if (tag.openStoreTime != null && !tag.openStoreTime.isEmpty()) {
      items.add("开店时间");
      items.addAll(tag.openStoreTime);
      openStoreTimeCount = tag.openStoreTime.size();
    }

    if (tag.businessHours != null && !tag.businessHours.isEmpty()) {
      items.add("营业时间");
      items.addAll(tag.businessHours);
      businessHoursCount = tag.businessHours.size();
    }

    if (tag.productGuideTags != null && !tag.productGuideTags.isEmpty()) {
      items.add("选择您感兴趣的商品标签");
      items.add("最多选择4个");
      items.addAll(tag.productGuideTags);
    }
  }

  /**
   * 列表Item布局
   */
  private List<LayoutHelper> buildLayoutHelpers() {
    // Adds one helper per row group in the same order as items, so the helpers' item counts sum to
    // items.size(): each title or hint row gets a one-item spacer and each option group gets a
    // grid.
    List<LayoutHelper> layoutHelpers = new ArrayList<>();
    if (openStoreTimeCount > 0) {
      layoutHelpers.add(createSpacerHelper(58));
      layoutHelpers.add(createGridHelper(3, openStoreTimeCount, 24));
    }
    if (businessHoursCount > 0) {
      layoutHelpers.add(createSpacerHelper(58));
      GridLayoutHelper layoutHelper = createGridHelper(2, businessHoursCount, 32);
      // The two-column business-hours grid is pulled in by wider side margins than the
      // three-column grids.
      layoutHelper.setMarginLeft(DisplayUtil.dip2px(mContext,76));
      layoutHelper.setMarginRight(DisplayUtil.dip2px(mContext,76));
      layoutHelpers.add(layoutHelper);
    }
    // a section's title row only exists when the section has items
    int tags = items.size() - (openStoreTimeCount > 0 ? openStoreTimeCount + 1 : 0)
        - (businessHoursCount > 0 ? businessHoursCount + 1 : 0) - 2;
    if (tags > 0) {
      // These two spacers hold the tag title row and its hint row, in that order.
      layoutHelpers.add(createSpacerHelper(44));
      layoutHelpers.add(createSpacerHelper(10));
      GridLayoutHelper layoutHelper = createGridHelper(3, tags, 24);
      layoutHelper.setHGap(DisplayUtil.dip2px(mContext,16));
      layoutHelper.setMarginBottom(DisplayUtil.dip2px(mContext,16));
      layoutHelpers.add(layoutHelper);
    }
    return layoutHelpers;
  }

  /**
   * 网格布局
   */
  private GridLayoutHelper createGridHelper(int span, int count, int dip) {
    // span sets the column count, count the number of option rows, and dip the vertical gap; the
    // top and side margins are the same for every grid.
    GridLayoutHelper layoutHelper = new GridLayoutHelper(span);
    layoutHelper.setMarginTop(DisplayUtil.dip2px(mContext,16));
    layoutHelper.setMarginLeft(DisplayUtil.dip2px(mContext,24));
    layoutHelper.setMarginRight(DisplayUtil.dip2px(mContext,24));
    layoutHelper.setVGap(DisplayUtil.dip2px(mContext,dip));
    layoutHelper.setItemCount(count);
    return layoutHelper;
  }

  /**
   * 线性布局
   */
  private LinearLayoutHelper createSpacerHelper(float dip) {
    // Holds exactly one row, a title or a hint, pushed down by dip of top margin.
    LinearLayoutHelper helper = new LinearLayoutHelper();
    helper.setMarginTop(DisplayUtil.dip2px(mContext,dip));
    helper.setItemCount(1);

    return helper;
  }

  @Override
  public void reload() {
    String url = ApiUrls.获取游客引导页标签.getUrl(mContext);
    // A URL that does not start with "http" is treated as unset: the no-data view type 3 shows and
    // no request is sent.
    if (!url.startsWith("http")) {
      setNoDataViewShow(3, null, 0);
    } else {
      RQAppInfo rqAppInfo = new RQAppInfo(mContext);
      ApiUtils.postNoToken(mContext, url, rqAppInfo, new BaseModelCallback<RSBaseData<TouristsTag>>() {
        @Override
        public void success(RSBase rsBase) {
          onDataLoaded((RSBaseData<TouristsTag>) rsBase);
        }

        public void onDataLoaded(RSBaseData<TouristsTag> data) {
          // The no-data view is hidden even when data is null, which leaves an empty list with no
          // adapter.
          setNoDataViewVisible(false);
          if (data.data != null) {
            fillTagItems(data.data);
            layoutManager.setLayoutHelpers(buildLayoutHelpers());
            recyclerView.setAdapter(new TouristsPerfectShopInfoAdapter(layoutManager));
          }
        }

        public void failed(int errType, Exception e, RSBase base) {
          // The server's description is shown when there is one, and the no-data view then shows
          // for the reported error type.
          if (base != null && !StringUtil.isEmpty(base.desc)) {
            ToastUtils.show(mContext, base.desc);
          }
          setNoDataViewShow(errType, null, 0);
        }
      });
    }
  }

  /**
   * 提交访客信息
   */
  private void submitTouristsInfo() {
    // The progress dialog stays up through the settings load in enterApp and is hidden only on a
    // failure, null data or the settings callback.
    setProgersssDialogVisible(true);
    String openTime = null;
    String businessHours = null;
    // Stored positions index into items, and -1 sends null for that field.
    if (selectedOpenTimePosition >= 0) {
      openTime = items.get(selectedOpenTimePosition).trim();
    }
    if (selectedBusinessHourPosition >= 0) {
      businessHours = items.get(selectedBusinessHourPosition).trim();
    }
    RequestTouristsInfo requestTouristsInfo = new RequestTouristsInfo(businessHours, cityName, latitude, longitude, openTime, selectedTags);
    // Saved locally before the request is sent, so it is kept even when the post fails.
    SPStorage.setRequestTouristsInfo(mContext, requestTouristsInfo);
    RQData data = new RQData(mContext, requestTouristsInfo);
    ApiUtils.postNoToken(mContext, ApiUrls.保存访客信息.getUrl(mContext), data, new YJPModelCallback<RSTouristsInfo>() {

      public void success(RSBase rsBase) {
        onSubmitResult((RSTouristsInfo) rsBase);
      }

      public void onSubmitResult(RSTouristsInfo rsTouristsInfo) {
        if (rsTouristsInfo.data != null) {
          // On success the tourist token is cleared, the city falls back to the located name when
          // the server gives none, the user detail is cleared, and the new tourist info is stored
          // before app settings load.
          SPStorage.clearToken(mContext, ApiConstants.LoginType.游客.loginType);
          rsTouristsInfo.data.city = StringUtil.isEmpty(rsTouristsInfo.data.cityName) ? cityName : rsTouristsInfo.data.cityName;
          SPStorage.setUserDetail(mContext, null);
          SPStorage.setTouristsInfo(mContext, rsTouristsInfo.data);
          enterApp();
        } else {
          setProgersssDialogVisible(false);
          ToastUtils.show(mContext, "进入APP失败");
        }
      }

      public void failed(int errType, Exception e, RSBase base) {
        setProgersssDialogVisible(false);
        // Error type 1 shows the no-network message; other failures prefer the server
        // description and then a generic service message.
        if (errType == 1) {
          ToastUtils.show(mContext, R.string.nonetwork_v2);
        } else if (base != null && !StringUtil.isEmpty(base.desc)) {
          ToastUtils.show(mContext, base.desc);
        } else {
          ToastUtils.show(mContext, R.string.serviceexp_v2);
        }
      }
    });
  }

  /**
   * 进入App
   */
  private void enterApp() {
    // The page finishes with RESULT_OK only when settings load as non-null; otherwise a toast
    // shows and the page stays open, so tapping the button again repeats the whole submit.
    GetAppSettingPresenter appSettingPresenter = new GetAppSettingPresenter(mContext, new GetAppSettingPresenter.AppSettingLoadFinishListener() {
      @Override
      public void onAppSettingLoadFinish(BatchSettingVO batchSettingVO) {

        setProgersssDialogVisible(false);
        if (batchSettingVO != null) {
          setResult(Activity.RESULT_OK, new Intent());
          finish();
        } else {
          ToastUtils.show(mContext, "进入APP失败");
        }
      }
    });
    appSettingPresenter.startGetAppSetting();
  }

  /**
   * Every row is a plain TextView of one view type; its role (title, hint or option) comes from
   * its position through the helper methods, which all rely on the two section counts.
   */
  class TouristsPerfectShopInfoAdapter extends VirtualLayoutAdapter<RecyclerView.ViewHolder> {

    public TouristsPerfectShopInfoAdapter(@NonNull VirtualLayoutManager layoutManager) {
      super(layoutManager);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new ItemViewHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
      // Fresh layout params on each bind stop an option row's fixed height from staying on a
      // reused holder that now shows a title.
      VirtualLayoutManager.LayoutParams lp = new VirtualLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      holder.itemView.setLayoutParams(lp);
      TextView textView = (TextView) holder.itemView;
      textView.setGravity(Gravity.CENTER);
      if (isTitlePosition(position)) {
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(0xFF333333);
        textView.setTextSize(20);
      } else if (isHintPosition(position)) {
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(0xFF666666);
        textView.setTextSize(14);
      } else {
        // lp is already attached to the view, so setting its height here still applies; adding 0.5
        // rounds the pixel size to the nearest whole number.
        lp.height = (int) (DisplayUtil.dp2px(30) + 0.5);
        textView.setBackgroundResource(R.drawable.shape_stroke_gray_con_15);
        textView.setTextColor(0xFF333333);
        textView.setTextSize(13);
      }
      textView.setText(items.get(position));
      final ItemViewHolder viewHolder = (ItemViewHolder) holder;
      // The colours above are the unchecked ones, so the holder's state is reset and then set from this row's choice.
      viewHolder.checked = false;
      // Title and hint rows never match a selection, so they always stay unchecked and keep the
      // colours set above.
      viewHolder.setChecked(position == selectedOpenTimePosition || position == selectedBusinessHourPosition
          || (isTagItem(position) && selectedTags.contains(items.get(position))));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opening-time options sit at positions 1 to openStoreTimeCount, 1–3 in the example.
          // Tapping an already checked single-choice row does nothing, so a selection can be moved
          // but not cleared.
          if (position > 0 && position < openStoreTimeCount + 1) {
            if (!viewHolder.isChecked()) {
              if (selectedOpenTimePosition >= 0) {
                // The rebind this schedules runs after the handler has moved the selection, so the
                // old row is drawn unchecked.
                notifyItemChanged(selectedOpenTimePosition);
              }
              viewHolder.setChecked(true);
              selectedOpenTimePosition = position;
            }
          } else if (isBusinessHourItem(position)) {
            if (!viewHolder.isChecked()) {
              if (selectedBusinessHourPosition >= 0) {
                notifyItemChanged(selectedBusinessHourPosition);
              }
              viewHolder.setChecked(true);
              selectedBusinessHourPosition = position;
            }
          } else if (isTagItem(position)) {
            if (viewHolder.isChecked()) {
              viewHolder.setChecked(false);
              selectedTags.remove(items.get(position));
            } else if (selectedTags.size() >= 4) {
              ToastUtils.show(mContext, "最多选择4个");
            } else {
              viewHolder.setChecked(true);
              selectedTags.add(items.get(position));
            }
          }
          // The button's look and enabled state are recomputed after every tap.
          boolean isClickable = canSubmit();
          openAppButton.setBackgroundResource(isClickable ? R.drawable.shape_bg_red_con_22 : R.drawable.shape_bg_pink_con_22);
          openAppButton.setEnabled(isClickable);
        }
      });

    }

    /**
     * Title rows are the first row of each present section: 0, 4 and 7 in the example. With both
     * counts zero only row 0, the tag title, qualifies.
     */
    private boolean isTitlePosition(int position) {
      boolean isTitle = false;
      if (openStoreTimeCount > 0 && businessHoursCount > 0) {
        if (position == 0 || position == openStoreTimeCount + 1 || position == openStoreTimeCount + 2 + businessHoursCount) {
          isTitle = true;
        }
      } else if (openStoreTimeCount > 0 && businessHoursCount <= 0) {
        if (position == 0 || position == openStoreTimeCount + 1) {
          isTitle = true;
        }
      } else if (openStoreTimeCount <= 0 && businessHoursCount > 0) {
        if (position == 0 || position == businessHoursCount + 1) {
          isTitle = true;
        }
      } else {
        if (position == 0) {
          isTitle = true;
        }
      }
      return isTitle;
    }

    /**
     * The hint is the row right after the tag title: 8 in the example, or row 1 when neither time
     * section exists.
     */
    private boolean isHintPosition(int position) {
      boolean isHint = false;
      if (openStoreTimeCount > 0 && businessHoursCount > 0) {
        if (position == openStoreTimeCount + 3 + businessHoursCount) {
          isHint = true;
        }
      } else if (openStoreTimeCount > 0 && businessHoursCount <= 0) {
        if (position == openStoreTimeCount + 2) {
          isHint = true;
        }
      } else if (openStoreTimeCount <= 0 && businessHoursCount > 0) {
        if (position == businessHoursCount + 2) {
          isHint = true;
        }
      } else {
        if (position == 1) {
          isHint = true;
        }
      }
      return isHint;
    }

    /**
     * Business-hours rows lie strictly between their title and the next title: 5–6 in the example.
     * Without opening times they start at 1.
     */
    private boolean isBusinessHourItem(int position) {
      boolean isBusinessHour = false;
      if (openStoreTimeCount > 0) {
        if (position > openStoreTimeCount + 1 && position < openStoreTimeCount + 2 + businessHoursCount) {
          isBusinessHour = true;
        }
      } else if (position > 0 && position < businessHoursCount + 1) {
        isBusinessHour = true;
      }
      return isBusinessHour;
    }

    /**
     * Tag rows are every row after the hint: 9–13 in the example.
     */
    private boolean isTagItem(int position) {
      boolean isTag = false;
      if (openStoreTimeCount > 0 && businessHoursCount > 0) {
        if (position > openStoreTimeCount + 3 + businessHoursCount) {
          isTag = true;
        }
      } else if (openStoreTimeCount > 0 && businessHoursCount <= 0) {
        if (position > openStoreTimeCount + 2) {
          isTag = true;
        }
      } else if (openStoreTimeCount <= 0 && businessHoursCount > 0) {
        if (position > businessHoursCount + 2) {
          isTag = true;
        }
      } else {
        if (position > 1) {
          isTag = true;
        }
      }
      return isTag;
    }

    /**
     * Needs a choice in each present single-choice section and at least one tag; with no time
     * sections a single tag is enough.
     */
    private boolean canSubmit() {
      boolean isClickable = false;
      if (openStoreTimeCount > 0 && businessHoursCount > 0) {
        if (selectedOpenTimePosition >= 0 && selectedBusinessHourPosition >= 0 && selectedTags.size() > 0) {
          isClickable = true;
        }
      } else if (openStoreTimeCount > 0 && businessHoursCount <= 0) {
        if (selectedOpenTimePosition >= 0 && selectedTags.size() > 0) {
          isClickable = true;
        }
      } else if (openStoreTimeCount <= 0 && businessHoursCount > 0) {
        if (selectedBusinessHourPosition >= 0 && selectedTags.size() > 0) {
          isClickable = true;
        }
      } else {
        if (selectedTags.size() > 0) {
          isClickable = true;
        }
      }
      return isClickable;
    }

    @Override
    public int getItemCount() {
      int count = 0;
      for (LayoutHelper helper : getLayoutHelpers()) {
        count += helper.getItemCount();
      }
      return count;
    }
  }

  private List<String> loadStringArray(@ArrayRes int ids) {
    // Arrays.asList gives a fixed-size list backed by the resource array, so adding to it throws.
    return Arrays.asList(getResources().getStringArray(ids));
  }

  /**
   * Keeps the checked state in a field. setChecked repaints only when the state really changes,
   * and toggle repaints from the current state rather than flipping it; the adapter writes checked
   * directly to reset it without a repaint.
   */
  static class ItemViewHolder extends RecyclerView.ViewHolder implements Checkable {
    private boolean checked;

    public ItemViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void setChecked(boolean checked) {
      if (checked != this.checked) {
        this.checked = checked;
        toggle();
      }
    }

    @Override
    public boolean isChecked() {
      return checked;
    }

    @Override
    public void toggle() {
      itemView.setBackgroundResource(isChecked() ? R.drawable.shape_bg_red_con_15 : R.drawable.shape_stroke_gray_con_15);
      ((TextView) itemView).setTextColor(isChecked() ? 0xFFFFFFFF : 0xFF333333);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // Only the first result, fine location, which is requested first, decides the outcome; a
    // denial shows the explanation dialog again.
    if(requestCode==4){
      if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
        startLocation();
      }else{
        showPermissionDialog();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs only after the settings page was opened from the dialog, then clears the flag so later
    // resumes skip the check.
    if(returnedFromSettings){
      checkLocationPermission();
      returnedFromSettings = false;
    }
  }

  @Override
  protected void onDestroy() {
    // The client is null when location never started, for example while permission is still
    // denied.
    if (locationClient != null) {
      locationClient.stopAssistantLocation();
      locationClient.stopLocation();
      locationClient.onDestroy();
    }
    super.onDestroy();
  }

}
