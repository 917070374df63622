/*
 * Lays out a TV remote's keys. Fixed keys from the layout and user-added keys sit on a tall
 * RelativeLayout inside a ScrollView, divided into pages one screen high minus the header. On
 * start it reads the Television passed in the intent, sizes the key area to its page count and
 * builds the stored added keys at once. About 100 ms later it applies stored size, position, name
 * and visibility to the fixed keys. Dragging a key moves it and writes its edges to the key store
 * on every move, while tapping without dragging opens an editor to rename, resize or delete it.
 * Page buttons change the page count, kept on the Television, and scroll to a page.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.entity.Key;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.utils.ToastUtils;
import com.valsavo.sdk.view.CommonEditDialog;

import java.util.Calendar;
import java.util.List;

public class EditActivity01 extends Activity implements View.OnClickListener {

    private View pagrentLayout;
    private View headLayout;
    private View pageLayout;
    private View directionLayout;
    /**
     * Set from the intent extra "tv" in setTitle; its id scopes every key lookup and insert, and
     * its page size is the stored page count.
     */
    private Television tv;
    private TextView title;
    private TextView num1;
    private TextView num2;
    private TextView num3;
    private TextView num4;
    private TextView num5;
    private TextView num6;
    private TextView num7;
    private TextView num8;
    private TextView num9;
    private TextView num10;
    private TextView num11;
    private TextView num12;
    private ImageView power;
    private ImageView up;
    private ImageView down;
    private ImageView left;
    private ImageView right;
    private ImageView center;
    private ImageView classify;
    private ImageView add;
    private ImageView save;
    private TextView pageText;
    private TextView lastPage;
    private TextView nextPage;
    private TextView addPage;
    private TextView deletePage;

    private RelativeLayout keyLayout;
    private ScrollView scrollView;

    /**
     * Page count; the 1 is replaced by tv.getPageSize() in initView, and addPage and deletePage
     * store each new value back on tv.
     */
    private int totalSize = 1;
    private int currentPage = 1;//从1到totalSize

    private int screenWidth;
    private int screenHeight;
    /**
     * Read only in onActivityResult, as the key whose stored size and position are applied there.
     */
    private View selectedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit01);

        initView();

        BlUtils.init(getApplicationContext());
    }

    /**
     * Created with the activity on the main thread, so the scroll listener's toast runnables run
     * there.
     */
    private Handler toastHandler = new Handler();
    /**
     * Acts only on what == 1, the message resetThread sends, by restoring the fixed keys; any
     * other what is ignored.
     */
    private Handler resetHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    resetAllKeyLayout();
            }
        }

        ;
    };

    /**
     * Shared by all keys: the drag listener clears it on ACTION_DOWN and sets it on any nonzero
     * move, and onKeyClickListener reads and clears it so a drag that ends in a click does not
     * open the editor.
     */
    boolean isMove;


    /**
     * The call order matters: setTitle loads tv, which later steps read; initZoomView finds the
     * fixed keys that resetAllKeyLayout restores; and headLayout must be found before
     * setKeyLayoutHeight, since pageHeight reads its height.
     */
    private void initView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        scrollView = (ScrollView) findViewById(R.id.scrollView);
        pagrentLayout = findViewById(R.id.layout);
        headLayout = findViewById(R.id.headLayout);
        pageLayout = findViewById(R.id.pageLayout);
        lastPage = (TextView) findViewById(R.id.last_page);
        nextPage = (TextView) findViewById(R.id.next_page);
        addPage = (TextView) findViewById(R.id.add_page);
        deletePage = (TextView) findViewById(R.id.delete_page);
        add = (ImageView) findViewById(R.id.add);
        save = (ImageView) findViewById(R.id.save);
        title = (TextView) findViewById(R.id.name);
        classify = (ImageView) findViewById(R.id.classify);
        keyLayout = (RelativeLayout) findViewById(R.id.key_layout);
        pageText = (TextView) findViewById(R.id.pageText);
        keyLayout.setVisibility(View.VISIBLE);

        save.setOnClickListener(this);
        lastPage.setOnClickListener(this);
        nextPage.setOnClickListener(this);
        addPage.setOnClickListener(this);
        deletePage.setOnClickListener(this);
        classify.setOnClickListener(this);
        add.setOnClickListener(this);

        setTitle();

        initZoomView();

        resetThread();

        // E.g. a Television with page size 3, a 1920 px screen and a 120 px header gives a key
        // area of 3 * 1800 = 5400 px.
        totalSize = tv.getPageSize();
        pageText.setText(currentPageDtotalPage());
        setKeyLayoutHeight(totalSize);

        resetAllNewKeyLayout();

        // Lets the page label follow manual scrolling through the onTouch listener below.
        scrollView.setOnTouchListener(onTouch);

    }

    /**
     * 设置标题
     */
    private void setTitle() {
        tv = (Television) getIntent().getSerializableExtra("tv");
        // The title keeps its layout text when the stored name is empty or null.
        if (!"".equals(tv.getName()) && tv.getName() != null) {
            title.setText(tv.getName());
        }
    }

    private void resetThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The saved layout is restored 100 ms after start. The message is handed to
                    // resetHandler because views may only be changed on the main thread.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                //通知主线程按数据库恢复按键布局
                Message msg = new Message();
                msg.what = 1;
                resetHandler.sendMessage(msg);
            }
        }).start();
    }


    private void initZoomView() {
        num1 = (TextView) findViewById(R.id.num1_key);
        num2 = (TextView) findViewById(R.id.num2_key);
        num3 = (TextView) findViewById(R.id.num3_key);
        num4 = (TextView) findViewById(R.id.num4_key);
        num5 = (TextView) findViewById(R.id.num5_key);
        num6 = (TextView) findViewById(R.id.num6_key);
        num7 = (TextView) findViewById(R.id.num7_key);
        num8 = (TextView) findViewById(R.id.num8_key);
        num9 = (TextView) findViewById(R.id.num9_key);
        num10 = (TextView) findViewById(R.id.num10_key);
        num11 = (TextView) findViewById(R.id.num11_key);
        num12 = (TextView) findViewById(R.id.num12_key);
        directionLayout = findViewById(R.id.directionLayout);
        power = (ImageView) findViewById(R.id.power);
        center = (ImageView) findViewById(R.id.center);
        up = (ImageView) findViewById(R.id.up);
        down = (ImageView) findViewById(R.id.down);
        right = (ImageView) findViewById(R.id.right);
        left = (ImageView) findViewById(R.id.left);

        // Tags are the ids under which each fixed key's record is stored and looked up, always as
        // a string together with the tv id, so these names must stay unique and unchanged to keep
        // saved layouts.
        num1.setTag("num1");
        num2.setTag("num2");
        num3.setTag("num3");
        num4.setTag("num4");
        num5.setTag("num5");
        num6.setTag("num6");
        num7.setTag("num7");
        num8.setTag("num8");
        num9.setTag("num9");
        num10.setTag("num10");
        num11.setTag("num11");
        num12.setTag("num12");
        directionLayout.setTag("direction");
        power.setTag("power");

        // Each key gets its own listener instance, so one key's lastX and lastY never mix with
        // another key's drag.
        num1.setOnTouchListener(new OnImageViewOnTouchListener());
        num2.setOnTouchListener(new OnImageViewOnTouchListener());
        num3.setOnTouchListener(new OnImageViewOnTouchListener());
        num4.setOnTouchListener(new OnImageViewOnTouchListener());
        num5.setOnTouchListener(new OnImageViewOnTouchListener());
        num6.setOnTouchListener(new OnImageViewOnTouchListener());
        num7.setOnTouchListener(new OnImageViewOnTouchListener());
        num8.setOnTouchListener(new OnImageViewOnTouchListener());
        num9.setOnTouchListener(new OnImageViewOnTouchListener());
        num10.setOnTouchListener(new OnImageViewOnTouchListener());
        num11.setOnTouchListener(new OnImageViewOnTouchListener());
        num12.setOnTouchListener(new OnImageViewOnTouchListener());
        directionLayout.setOnTouchListener(new OnImageViewOnTouchListener());
        power.setOnTouchListener(new OnImageViewOnTouchListener());

        // Clicks on power, the number keys and the direction pad go to onKeyClickListener, which
        // opens the editor unless a drag just happened.
        power.setOnClickListener(onKeyClickListener);
        center.setOnClickListener(this);
        down.setOnClickListener(this);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        up.setOnClickListener(this);
        num1.setOnClickListener(onKeyClickListener);
        num2.setOnClickListener(onKeyClickListener);
        num3.setOnClickListener(onKeyClickListener);
        num4.setOnClickListener(onKeyClickListener);
        num5.setOnClickListener(onKeyClickListener);
        num6.setOnClickListener(onKeyClickListener);
        num7.setOnClickListener(onKeyClickListener);
        num8.setOnClickListener(onKeyClickListener);
        num9.setOnClickListener(onKeyClickListener);
        num10.setOnClickListener(onKeyClickListener);
        num11.setOnClickListener(onKeyClickListener);
        num12.setOnClickListener(onKeyClickListener);
        directionLayout.setOnClickListener(onKeyClickListener);
    }


    /**
     * Restores the fourteen fixed views from their stored records; a view with no record keeps the
     * position and size from the layout file.
     */
    private void resetAllKeyLayout() {
        resetKeyLayout(num1);
        resetKeyLayout(num2);
        resetKeyLayout(num3);
        resetKeyLayout(num4);
        resetKeyLayout(num5);
        resetKeyLayout(num6);
        resetKeyLayout(num7);
        resetKeyLayout(num8);
        resetKeyLayout(num9);
        resetKeyLayout(num10);
        resetKeyLayout(num11);
        resetKeyLayout(num12);
        resetKeyLayout(directionLayout);
        resetKeyLayout(power);
    }

    /**
     * 如果判断数据库中已经有值，则保持上次的值
     *
     * @param v
     */
    private void resetKeyLayout(View v) {
        // A record is matched by the view's tag string and the tv id.
        Key key = KeyUtils.newInstance(this).findByParams(v.getTag().toString(), tv.getId());
        if (key != null) {
            Log.i("isDelete", "key.getIsDelete() = " + key.getIsDelete());
            if (key.getIsDelete() == 1) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
            // The stored size is applied as both width and height, so a restored key is square,
            // and the top and left margins place it within the whole key area.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            layoutParams.width = key.getSize();
            layoutParams.height = key.getSize();
            layoutParams.topMargin = key.getTop();
            layoutParams.leftMargin = key.getLeft();
            v.setLayoutParams(layoutParams);

            // Only TextView keys take the stored name; the power image and the direction pad have
            // no text to set.
            if (v instanceof TextView) {
                ((TextView) v).setText(key.getName());
                ((TextView) v).setGravity(Gravity.CENTER);
            }
        }
    }


    /**
     * Builds one TextView per added key of this tv with the same drawable, colour and listeners
     * newKey gives a fresh key, so added keys drag and edit like fixed ones; an empty list adds
     * nothing.
     */
    private void resetAllNewKeyLayout() {
        List<Key> list = KeyUtils.newInstance(this).findAllNewKeys(tv.getId());
        Log.i("list", "list size = " + list.size());
        for (Key key : list) {
            TextView keyTextView = new TextView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = key.getTop();
            params.leftMargin = key.getLeft();
            params.height = key.getSize();
            params.width = key.getSize();
            keyTextView.setLayoutParams(params);
            keyTextView.setBackgroundResource(R.drawable.key);
            // The stored key id becomes the tag, so later drags and edits address the same record.
            keyTextView.setTag(key.getKeyId());
            keyTextView.setText(key.getName());
            keyTextView.setGravity(Gravity.CENTER);
            keyTextView.setOnClickListener(onKeyClickListener);
            keyTextView.setOnTouchListener(new OnImageViewOnTouchListener());
            keyTextView.setTextColor(Color.WHITE);
            keyLayout.addView(keyTextView);
            Log.i("list", "list size = " + key.getName());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also goes through saveAndFinish, so it shows the saved toast and returns result 1
        // like the save button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Only the header and page controls have cases; the center and arrow images also report
        // here but fall to default and do nothing.
        switch (v.getId()) {
            case R.id.save:
                saveAndFinish();
                break;
            case R.id.classify://点击分页的时候显示或者隐藏分页页面
                if (pageLayout.getVisibility() == View.VISIBLE) {
                    pageLayout.setVisibility(View.GONE);
                } else {
                    pageLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.add:
                newKey();
                break;
            case R.id.last_page:
                lastPage();
                break;
            case R.id.next_page:
                nextPage();
                break;
            case R.id.add_page:
                addPage();
                break;
            case R.id.delete_page:
                deletePage();
                break;

            default:
                break;
        }
    }


    /**
     * 存储新建的按键
     */
    private void newKey() {
        Calendar c = Calendar.getInstance();
        TextView keyTextView = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Puts the new key 50 px below the top of the current page, e.g. page 3 with a 1920 px
        // screen and a 120 px header gives 50 + 2 * 1800 = 3650.
        params.topMargin = 50 + (currentPage - 1) * pageHeight();
        // A new key starts 20 px from the left edge as a 75 px square.
        params.leftMargin = 20;
        params.height = 75;
        params.width = 75;
        // The creation time in milliseconds serves as the new key's id and tag.
        keyTextView.setTag(c.getTimeInMillis());
        keyTextView.setLayoutParams(params);
        keyTextView.setBackgroundResource(R.drawable.key);
        keyTextView.setOnClickListener(onKeyClickListener);
        keyTextView.setOnTouchListener(new OnImageViewOnTouchListener());
        keyTextView.setGravity(Gravity.CENTER);
        keyTextView.setTextColor(Color.WHITE);
        keyLayout.addView(keyTextView);//添加Textview到父布局

        //设置存入到数据库
        Key key = new Key();
        key.setKeyId(keyTextView.getTag().toString());
        key.setTop(params.topMargin);
        key.setBottom(keyTextView.getBottom());
        key.setRight(keyTextView.getRight());
        key.setLeft(params.leftMargin);
        key.setSize(params.width);
        // The view has no text yet, so the stored name starts empty until the editor sets one.
        key.setName(keyTextView.getText().toString());
        key.setIsDelete(0);
        key.setType(1);
        key.setTvId(tv.getId());
        KeyUtils.newInstance(this).insert(key);
    }

    /**
     * 查看上一页
     */
    private void lastPage() {
        // Going back from page 1 gives 0, which is set back to 1 with a toast; the area height is
        // reapplied with the unchanged count before scrolling.
        currentPage--;
        if (currentPage <= 0) {
            currentPage = 1;
            Toast.makeText(this, "當前已經是第一頁", Toast.LENGTH_SHORT).show();
        }
        setKeyLayoutHeight(totalSize);
        pageText.setText(currentPageDtotalPage());
        scollViewScollToPage();
        pageLayout.setVisibility(View.GONE);
    }

    /**
     * 查看下一页
     */
    private void nextPage() {
        // currentPage is clamped to totalSize, and the toast shows whenever the new page is the
        // last one, e.g. moving from page 2 to page 3 of 3.
        currentPage++;
        if (currentPage >= totalSize) {
            currentPage = totalSize;
            Toast.makeText(this, "當前已經是最後一頁", Toast.LENGTH_SHORT).show();
        }
        setKeyLayoutHeight(totalSize);
        pageText.setText(currentPageDtotalPage());
        scollViewScollToPage();
        pageLayout.setVisibility(View.GONE);
    }

    /**
     * 在最後一頁添加一頁
     */
    private void addPage() {
        // The new page is appended and shown at once; the count is stored on tv and saved through
        // TVManager so the next opening restores it.
        totalSize++;
        currentPage = totalSize;
        setKeyLayoutHeight(totalSize);
        pageText.setText(currentPageDtotalPage());
        scollViewScollToPage();
        pageLayout.setVisibility(View.GONE);
        tv.setPageSize(totalSize);
        TVManager.newInstance(this).update(tv);
    }

    /**
     * 删除最後一頁
     */
    private void deletePage() {
        // Only the count and the area height shrink; no keys are moved or removed, and unlike the
        // other page actions this one does not scroll. From a single page the count returns to 1
        // and 1 is stored again.
        totalSize--;
        if (totalSize <= 0) {
            totalSize = 1;
            Toast.makeText(this, "至少保留一頁", Toast.LENGTH_SHORT).show();
        }
        // The current page may have been the deleted one.
        currentPage = Math.min(currentPage, totalSize);
        setKeyLayoutHeight(totalSize);
        pageText.setText(currentPageDtotalPage());
        pageLayout.setVisibility(View.GONE);
        tv.setPageSize(totalSize);
        TVManager.newInstance(this).update(tv);
    }

    /**
     * 滚动到指定的那一页
     */
    private void scollViewScollToPage() {
        // Posting runs the scroll on a later turn of the main loop rather than right after the
        // height change above it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Page n starts at (screenHeight - header) * (n - 1), e.g. page 3 on a 1920 px
                // screen with a 120 px header scrolls to 3600.
                scrollView.scrollTo(0, pageHeight() * (currentPage - 1));
            }
        });
    }

    /**
     * 查看当前页面/總的页面
     */
    private String currentPageDtotalPage() {
        // Label text such as "2/5".
        return new StringBuilder().append(currentPage).append("/").append(totalSize).toString();
    }

    /**
     * 设置keyLayout的高度
     *
     * @param size 总的页面数量
     */
    private void setKeyLayoutHeight(int size) {
        // The cast needs keyLayout's parent to be a LinearLayout; the area is size whole pages
        // tall, which also bounds how far down a key can be dragged.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyLayout.getLayoutParams();
        layoutParams.height = pageHeight() * size;
        keyLayout.setLayoutParams(layoutParams);
    }

    /**
     * One page is the screen minus the header, e.g. 1920 - 120 = 1800 px.
     */
    private int pageHeight() {
        // Uses the header's declared layout height rather than its measured one, so the value is
        // available before the first layout pass.
        return screenHeight - headLayout.getLayoutParams().height;
    }

    /**
     * 保存数据
     */
    private void saveAndFinish() {
        // Key changes are written as they happen, so saving only confirms, returns result 1 to the
        // caller and closes with the slide-down animation.
        Toast.makeText(EditActivity01.this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT)
                .show();
        setResult(1);
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /**
     * Drags a key by the raw finger movement between events, clamps it inside the screen width and
     * the key area height, and saves its new edges on every move. Returning false leaves the event
     * to the view, so its click listener still fires at the end of a touch.
     */
    class OnImageViewOnTouchListener implements View.OnTouchListener {

        int lastX;
        int lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("MotionEvent", "ACTION_DOWN");
                    lastX = (int) event.getRawX();// 获取手指第一次接触屏幕的x坐标
                    lastY = (int) event.getRawY();
                    isMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("MotionEvent", "ACTION_MOVE");
                    // Keeps the ScrollView from taking over the gesture as a scroll while a key is
                    // being dragged.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    int dx = (int) event.getRawX() - lastX;// 偏移的X值
                    int dy = (int) event.getRawY() - lastY;// 偏移的Y值
                    if (dx != 0 || dy != 0) {
                        isMove = true;
                    }
                    // Edges come from the last laid-out position plus the step, e.g. a 75 px key
                    // at left 10 moved by dx = -30 gives left -20, which the first check turns
                    // into left 0 and right 75.
                    int left = v.getLeft() + dx;
                    int top = v.getTop() + dy;
                    int right = v.getRight() + dx;
                    int bottom = v.getBottom() + dy;

                    if (left < 0) {
                        left = 0;
                        right = left + v.getWidth();
                    }

                    if (right > screenWidth) {
                        right = screenWidth;
                        left = right - v.getWidth();
                    }

                    if (top < 0) {
                        top = 0;
                        bottom = top + v.getHeight();
                    }

                    // The bottom limit is the whole key area across all pages, not the visible
                    // screen.
                    if (bottom > keyLayout.getHeight()) {
                        bottom = keyLayout.getHeight();
                        top = bottom - v.getHeight();
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
                            .getLayoutParams();
                    // Only the margins change; width and height stay as set from the stored size.
                    layoutParams.topMargin = top;
                    layoutParams.leftMargin = left;
                    v.setLayoutParams(layoutParams);
                    Log.i("", "position：" + left + ", " + top + ", " + right + ", " + bottom);
                    // The reference point moves with each event, so dx and dy are per-event steps,
                    // not totals since ACTION_DOWN.
                    lastX = (int) event.getRawX();// 记录手指当前的坐标
                    lastY = (int) event.getRawY();


                    // This Key carries only the id, tv id and edges, and updateDeriction receives
                    // it on every move event.
                    Key key = new Key();
                    key.setKeyId(v.getTag().toString());
                    key.setTop(top);
                    key.setRight(right);
                    key.setBottom(bottom);
                    key.setLeft(left);
                    key.setTvId(tv.getId());
                    KeyUtils.newInstance(EditActivity01.this).updateDeriction(key);

                    break;
                case MotionEvent.ACTION_UP:
                    Log.d("MotionEvent", "ACTION_UP");
                    break;
                default:
                    break;
            }

            return false;
        }

    }

    /**
     * Opens the editor for one key; after show it is prefilled with the key's text, null for power
     * and the direction pad, and with the current width as size.
     */
    private void edit(final View view) {
        final CommonEditDialog dialog = new CommonEditDialog(EditActivity01.this, R.style.MyDialog);
        dialog.setContentView(R.layout.common_dialog_edit_layout);
        dialog.setPositiveButton(dialog.new OnButtonListener() {
            @Override
            public void onEdit(String name, String size) {
                // Name and size are written first, then resetKeyLayout reads the record back and
                // applies it, so the view shows exactly what was stored.
                Key key = new Key();
                key.setName(name);
                key.setTvId(tv.getId());
                key.setKeyId(view.getTag().toString());
                key.setName(name);
                try {
                    key.setSize(Integer.parseInt(size));
                } catch (NumberFormatException e) {
                    // An empty or non-numeric size keeps the key's current size.
                    key.setSize(view.getWidth());
                }
                KeyUtils.newInstance(getApplicationContext()).updateParams(key);
                resetKeyLayout(view);
                dialog.dismiss();
            }
        }).setNegativeButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        }).setDeleteButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Besides the no-record case, a type 0 record is kept with isDelete 1 so
                // resetKeyLayout hides it on the next load, and any other type, such as 1 from
                // newKey, has its row removed.
                Key key = KeyUtils.newInstance(getApplicationContext()).findByParams(view.getTag().toString(),
                        tv.getId());
                if (key == null) {
                    // A fixed key with no stored row yet gets one, marked deleted.
                    key = new Key();
                    key.setKeyId(view.getTag().toString());
                    key.setTvId(tv.getId());
                    key.setIsDelete(1);
                    KeyUtils.newInstance(getApplicationContext()).insert(key);
                } else if (key.getType() == 0) {
                    key.setIsDelete(1);
                    KeyUtils.newInstance(getApplicationContext()).updateParams(key);
                } else {
                    KeyUtils.newInstance(getApplicationContext()).delete(key);
                }
                // The view is hidden in each case without reloading from the store.
                view.setVisibility(View.GONE);
                dialog.dismiss();
            }
        }).show();
        String name = null;
        if (view instanceof TextView) {// 设置按钮的名称
            name = ((TextView) view).getText().toString();
        }
        dialog.setNameText(name);
        dialog.setSizeText(String.valueOf(view.getWidth()));
    }

    /**
     * Derives the current page from the scroll offset while the page list is dragged. The result
     * is floor((scrollY + page) / page) with page = screenHeight - header, e.g. with 1920 and 120:
     * scrollY 0 gives 1 and scrollY 1800 gives 2.
     */
    private View.OnTouchListener onTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int y = scrollView.getScrollY();
                    double d = Math
                            .floor((y + pageHeight()) * 1.0 / pageHeight());
                    currentPage = (int) d;
                    pageText.setText(currentPageDtotalPage());
                    // Toasts are posted on every move event while the first or last page is
                    // current; with a single page only the first-page toast shows.
                    if (currentPage == 1) {
                        toastHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.makeText("已經是第一頁", getApplicationContext());
                            }
                        });
                    } else if (currentPage == totalSize) {
                        toastHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.makeText("已經是最後一頁", getApplicationContext());
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
            // Returning false lets the ScrollView go on handling the scroll itself.
            return false;
        }
    };

    /**
     * A click right after a drag only clears isMove; any other click opens the editor for the
     * tapped key.
     */
    private View.OnClickListener onKeyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isMove) {
                isMove = false;
            } else {
                edit(v);
            }
        }

    };

    /**
     * On request 0 with result 1, selectedView is resized to its stored size and moved to its
     * stored margins, then its edges are written back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == 1) {
            Key key = KeyUtils.newInstance(EditActivity01.this).findByParams(selectedView.getTag().toString(),
                    tv.getId());
            // Right and bottom grow by the size change, e.g. width 75 and stored size 100 add 25
            // to each.
            int bottom = selectedView.getBottom() + (key.getSize() - selectedView.getWidth());
            int right = selectedView.getRight() + (key.getSize() - selectedView.getWidth());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
            layoutParams.height = key.getSize();
            layoutParams.width = key.getSize();
            layoutParams.topMargin = key.getTop();
            layoutParams.leftMargin = key.getLeft();
            selectedView.setLayoutParams(layoutParams);

            key.setTop(selectedView.getTop());
            key.setRight(right);
            key.setBottom(bottom);
            key.setLeft(selectedView.getLeft());
            KeyUtils.newInstance(EditActivity01.this).updateDeriction(key);


        }
    }

}
