/*
 * Hosts one BindAccountFragment in a FrameLayout built in code, and serves as its host and
 * navigator. onCreate reads the intent extras into a TransmissionData, attaches the fragment and
 * makes it the only entry of a page stack; goBack, pop and getTop work on that stack. Each ending
 * goes through finish(Result, Bundle), which sets RESULT_OK with the result's intent plus the
 * start extras.
 */
package com.netease.mpay.oversea.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.accountbind.BindAccountFragment;
import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.storage.entity.LoginType;
import com.netease.mpay.oversea.ui.base.BaseFragment;
import com.netease.mpay.oversea.ui.base.LoginHost;
import com.netease.mpay.oversea.ui.base.Navigator;
import com.netease.mpay.oversea.widget.u.CutoutRule;
import com.netease.mpay.oversea.widget.u.FtCutoutHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The account SDK's activity: it holds the bind screen for the game. Extras: "mode" (a LoginMode,
 * BIND_USER when absent), "account_id", "show_back", "login_type" (a platform to bind straight
 * away). It ends with the flow's result (ResultHandler's extras) as RESULT_OK.
 */
public class MpayOverseaActivity extends FragmentActivity implements LoginHost, Navigator {
    private final List<Page> pages = new ArrayList<>();
    private BaseFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container needs an id so the fragment transaction can add the page into it.
        container.setId(View.generateViewId());
        setContentView(container);
        new FtCutoutHandler().adjust(this, getWindow(), new CutoutRule[]{CutoutRule.PADDING});
        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");
        String type = intent.getStringExtra("login_type");
        // LoginMode.valueOf throws for a mode string naming no constant, while an unknown
        // login_type becomes UNKNOWN.
        TransmissionData data = new TransmissionData(mode == null ? LoginMode.BIND_USER : LoginMode.valueOf(mode),
                intent.getStringExtra("account_id"), intent.getBooleanExtra("show_back", false), intent.getExtras(),
                type == null ? null : LoginType.of(type));
        page = new BindAccountFragment();
        page.attach(this, data, this, this, new BaseFragment.HostArgs(page.getPageName()));
        pages.add(new Page(page.getPageName()));
        // commitNow adds the fragment before onCreate returns, after attach has given it its data
        // and host.
        getSupportFragmentManager().beginTransaction().add(container.getId(), page, page.getPageName()).commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility follows onStart and onStop, that is, whether the activity is on screen.
        page.onVisibilityChanged(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        page.onVisibilityChanged(false);
    }

    @Override
    public void goBack() {
        // With only the page pushed in onCreate, one goBack empties the stack and closes the flow
        // with the page's mode.
        if (!pages.isEmpty()) {
            pages.remove(pages.size() - 1);
        }
        if (pages.isEmpty()) {
            finish(new ResultHandler.CloseResult(page.transmissionData.mode), page.transmissionData.getExtras());
        }
    }

    @Override
    public Page getTop() {
        // An empty stack answers a page with an empty name instead of null.
        return pages.isEmpty() ? new Page("") : pages.get(pages.size() - 1);
    }

    @Override
    public void pop(Page top) {
        pages.remove(top);
    }

    @Override
    public void finish(ResultHandler.Result result, Bundle extras) {
        // Null extras become an empty Bundle; putExtras adds them beside the result's own extras,
        // and a key in both takes the extras' value.
        setResult(RESULT_OK, result.toIntent().putExtras(extras == null ? new Bundle() : extras));
        finish();
    }

    @Override
    public ResultHandler.Result parseResult(Intent data) {
        return ResultHandler.parse(data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pages.isEmpty()) {
            // the page popped itself to bind straight away: the flow ends with the binding's result
            ResultHandler.Result result = parseResult(data);
            // When parseResult answers null, the flow ends as a close.
            finish(result == null ? new ResultHandler.CloseResult(page.transmissionData.mode) : result,
                    page.transmissionData.getExtras());
            return;
        }
        page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The page gets the back press first; the default back happens only when the page does not
        // take it.
        if (!page.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
