/*
 * Shows the account binding screen: it loads the stored account, fetches that account's binding
 * detail from the server, then sorts the enabled login platforms into a bound list, an unbound
 * list, and separate email and passport sections. onCreateView hides the content, loads
 * accountInfo and calls fetchAccountInfo. The success callback caches the detail in the session
 * and then either jumps straight into a binding flow or calls setupLists, which builds views and
 * adapters on the first call and otherwise hands off to refreshLists. Tapping an item starts
 * binding through launchBinding, or opens an unbind confirmation whose positive button runs
 * UnbindClickListener. Results arrive through onActivityResult and onVisibilityChanged, which
 * refetch the detail or redraw the lists, and accountInfo is shared with the unbind classes.
 */
package com.netease.mpay.oversea.accountbind;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.LoginEntry;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ResUtils;
import com.netease.mpay.oversea.common.AppChecker;
import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.common.api.model.AccountDetail;
import com.netease.mpay.oversea.common.api.model.LoginResult;
import com.netease.mpay.oversea.common.api.url.PassportUrl;
import com.netease.mpay.oversea.common.request.AccountDetailRequest;
import com.netease.mpay.oversea.common.request.RequestCallback;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.net.config.model.BindGuide;
import com.netease.mpay.oversea.net.config.model.LoginSwitch;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.entity.AccountInfo;
import com.netease.mpay.oversea.storage.entity.Device;
import com.netease.mpay.oversea.storage.entity.LoginType;
import com.netease.mpay.oversea.storage.record.Account;
import com.netease.mpay.oversea.trackers.Tracker;
import com.netease.mpay.oversea.ui.LoginLauncher;
import com.netease.mpay.oversea.ui.PlatformItem;
import com.netease.mpay.oversea.ui.ResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.base.BaseFragment;
import com.netease.mpay.oversea.ui.list.GridSpaceDecoration;
import com.netease.mpay.oversea.ui.list.PlatformAdapter;
import com.netease.mpay.oversea.widget.Alerts;
import com.netease.mpay.oversea.widget.Loading;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ScreenUtils;
import com.netease.mpay.oversea.widget.TextStyles;

import java.util.ArrayList;

public class BindAccountFragment extends BaseFragment {

    /**
     * bindLine and marginView are shown together, and only while at least one platform, the email
     * section or the passport section is bound.
     */
    private View bindLine;
    private View marginView;
    private View rootView;
    /**
     * setupLists treats unbindList as its setup flag: while it is null, the lists, decorations and
     * adapters have not been built yet.
     */
    private RecyclerView unbindList;
    private RecyclerView boundList;

    /**
     * These lists are handed to the adapters when they are built and are never reassigned
     * afterwards; refreshLists clears and refills these same instances in place before notifying
     * the adapters.
     */
    private ArrayList<PlatformItem<PlatformItem.Info>> unbindItems;
    private ArrayList<PlatformItem<PlatformItem.Info>> boundItems;
    private PlatformAdapter unbindAdapter;
    private PlatformAdapter boundAdapter;

    /**
     * Package-private because UnbindClickListener and UnbindRequestCallback read uid and token
     * from it and write bindState to it. loadAccountInfo, onVisibilityChanged and onActivityResult
     * reassign it, and it can be null when storage has no matching account.
     */
    AccountInfo accountInfo;

    /**
     * Used as the mode of close and logout results, and as the binding mode whenever the
     * transmission mode does not target a specific account.
     */
    static final LoginMode defaultMode = LoginMode.BIND_USER;

    /**
     * The first successful call builds the lists and adapters, and every later call redraws
     * through refreshLists. showContent runs before anything else so that the loading indicator is
     * hidden even when setup ends early.
     */
    private void setupLists() {
        showContent(rootView);
        if (unbindList == null) {
            // The detail comes from the session cache, where fetchAccountInfo's success callback
            // stores it under the same uid before it calls this method.
            final AccountDetail accountDetail = Core.session().getAccountDetail(accountInfo.uid);
            unbindItems = new ArrayList<>();
            boundItems = new ArrayList<>();
            boolean emailBound = false;
            LoginType emailPlatform = null;
            boolean passportBound = false;
            LoginType passportPlatform = null;

            // A platform is skipped if its switch is disabled, if it is GUEST, INHERIT or UNKNOWN,
            // or if it is one of the three app-dependent types and its AppChecker check fails. For
            // example, an enabled switch whose app check returns false appears in neither list.
            for (LoginSwitch platformAndSwitch : Core.session().getLoginSwitches()) {
                LoginType platform = platformAndSwitch.type;
                if (!platformAndSwitch.enabled
                        || LoginType.GUEST == platform
                        || LoginType.INHERIT == platform
                        || LoginType.UNKNOWN == platform
                        || (LoginType.WECHAT == platform && !AppChecker.isWechatAvailable(activity))
                        || (LoginType.TIKTOK == platform && !AppChecker.isTiktokAvailable(activity))
                        || (LoginType.VK == platform && !AppChecker.isVkAvailable(activity))) {
                    continue;
                }
                boolean isBound = accountDetail.isBound(platform);
                // bound email and passport accounts get their own sections instead of list items
                if (platform.isEmail() && isBound) {
                    emailBound = true;
                    emailPlatform = platform;
                    continue;
                }
                else if (platform.isPassport() && isBound) {
                    passportBound = true;
                    passportPlatform = platform;
                    continue;
                }

                // The account name is read for unbound platforms as well and passed into their
                // item info unchanged.
                String account = accountDetail.getAccountName(platform);

                // A bound platform goes into boundItems with its bound icon, and an unbound one
                // goes into unbindItems with its unbound icon. Either way, the item carries the
                // session's shared item style.
                if (isBound) {
                    PlatformItem.Info tag = new PlatformItem.Info(PlatformItem.getBoundIcon(activity, platform, false),
                            account, isBound,
                            Core.session().getItemStyle());
                    boundItems.add(new PlatformItem<>(platform, tag));
                } else {
                    PlatformItem.Info tag = new PlatformItem.Info(PlatformItem.getUnboundIcon(activity, platform, false),
                            account, isBound,
                            Core.session().getItemStyle());
                    unbindItems.add(new PlatformItem<>(platform, tag));
                }
            }

            // The lists are looked up in the activity's hierarchy, not in rootView.
            unbindList = activity.findViewById(R.id.netease_mpay_oversea__unbind_list);
            boundList = activity.findViewById(R.id.netease_mpay_oversea__bound_list);

            // If either list is missing, the screen closes with a CloseResult. If unbindList was
            // found but boundList was not, unbindList stays non-null while the adapters stay null.
            if (unbindList == null || boundList == null) {
                navigator.finish(new ResultHandler.CloseResult(defaultMode), transmissionData.getExtras());
                return;
            }

            // The section helpers run before the divider check. Each helper hides its section when
            // its flag is false, so a section left over from an earlier state is cleared.
            showPassportSection(passportBound, passportPlatform, accountDetail);
            showEmailSection(emailBound, emailPlatform, accountDetail);
            if (emailBound || passportBound || !boundItems.isEmpty()) {
                bindLine.setVisibility(View.VISIBLE);
                marginView.setVisibility(View.VISIBLE);
            } else {
                bindLine.setVisibility(View.GONE);
                marginView.setVisibility(View.GONE);
            }
           
            // Column count follows the landscape boolean resource: one column in portrait
            // resources and two in landscape, applied to both the grid layout and the spacing
            // decoration.
            int columns = 1;
            if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
                columns = 2;
            }
            unbindList.setLayoutManager(new GridLayoutManager(activity, columns));
            boundList.setLayoutManager(new GridLayoutManager(activity, columns));
            int space = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4);
            unbindList.addItemDecoration(new GridSpaceDecoration(columns, space, space));
            boundList.addItemDecoration(new GridSpaceDecoration(columns, space, space));

           
            // Both adapters get the same callbacks and differ only in item layout and data. Each
            // tap logs a tracker event named with a bind_ or unbind_ prefix plus the platform id.
            unbindAdapter = new PlatformAdapter(activity, R.layout.netease_mpay_oversea__unbind_item,
                    unbindItems,
                    new PlatformAdapter.OnItemActionListener() {
                        @Override
                        public void onBind(PlatformItem<PlatformItem.Info> item) {
                            launchBinding(item.type);
                            Tracker.getInstance().trackEvent(activity, "bind_" + item.type.getId());
                        }

                        @Override
                        public void onUnbind(PlatformItem<PlatformItem.Info> item) {
                            showUnbindConfirm(item.type);
                            Tracker.getInstance().trackEvent(activity, "unbind_" + item.type.getId());
                        }
                    });
            boundAdapter = new PlatformAdapter(activity, R.layout.netease_mpay_oversea__boud_item,
                    boundItems,
                    new PlatformAdapter.OnItemActionListener() {
                        @Override
                        public void onBind(PlatformItem<PlatformItem.Info> item) {
                            launchBinding(item.type);
                            Tracker.getInstance().trackEvent(activity, "bind_" + item.type.getId());
                        }

                        @Override
                        public void onUnbind(PlatformItem<PlatformItem.Info> item) {
                            showUnbindConfirm(item.type);
                            Tracker.getInstance().trackEvent(activity, "unbind_" + item.type.getId());
                        }
                    });
            boundList.setAdapter(boundAdapter);
            unbindList.setAdapter(unbindAdapter);

        } else {
            // This guard covers the case where an earlier setup set unbindList but then returned
            // early before the adapters were created. Without it, refreshLists would call
            // notifyDataSetChanged on null adapters.
            if (unbindAdapter != null) {
                refreshLists();
            }
        }
    }

    /**
     * This rebuilds the same content as setupLists from the session's cached detail, but it reuses
     * the existing lists and adapters, so setupLists must already have created them.
     * UnbindRequestCallback calls it after it has edited the cached detail.
     */
    final void refreshLists() {
        AccountDetail accountDetail = Core.session().getAccountDetail(accountInfo.uid);
        unbindItems.clear();
        boundItems.clear();
        boolean emailBound = false;
        LoginType emailPlatform = null;
        boolean passportBound = false;
        LoginType passportPlatform = null;

        for (LoginSwitch platformAndSwitch : Core.session().getLoginSwitches()) {
            LoginType platform = platformAndSwitch.type;
            // The same filter as in setupLists.
            if (!platformAndSwitch.enabled
                    || LoginType.GUEST == platform
                    || LoginType.INHERIT == platform
                    || LoginType.UNKNOWN == platform
                    || (LoginType.WECHAT == platform && !AppChecker.isWechatAvailable(activity))
                    || (LoginType.TIKTOK == platform && !AppChecker.isTiktokAvailable(activity))
                    || (LoginType.VK == platform && !AppChecker.isVkAvailable(activity))) {
                continue;
            }
            boolean isBound = accountDetail.isBound(platform);
            if (platform.isEmail() && isBound) {
                emailBound = true;
                emailPlatform = platform;
                continue;
            }
            else if (platform.isPassport() && isBound) {
                passportBound = true;
                passportPlatform = platform;
                continue;
            }

            String account = accountDetail.getAccountName(platform);

            if (isBound) {
                PlatformItem.Info tag = new PlatformItem.Info(PlatformItem.getBoundIcon(activity, platform, false),
                        account, isBound,
                        Core.session().getItemStyle());
                boundItems.add(new PlatformItem<>(platform, tag));
            } else {
                PlatformItem.Info tag = new PlatformItem.Info(PlatformItem.getUnboundIcon(activity, platform, false),
                        account, isBound,
                        Core.session().getItemStyle());
                unbindItems.add(new PlatformItem<>(platform, tag));
            }
        }

        showPassportSection(passportBound, passportPlatform, accountDetail);
        showEmailSection(emailBound, emailPlatform, accountDetail);
        // Since emailPlatform is only set together with emailBound and passes isEmail, and the
        // same holds for passport, this gives the same result as the divider check in setupLists.
        if ((emailBound && emailPlatform.isEmail())
                || (passportBound && passportPlatform.isPassport())
                || !boundItems.isEmpty()) {
            bindLine.setVisibility(View.VISIBLE);
            marginView.setVisibility(View.VISIBLE);
        } else {
            bindLine.setVisibility(View.GONE);
            marginView.setVisibility(View.GONE);
        }
        
        // Both adapters are notified because a platform can move from one list to the other during
        // a single refresh.
        boundAdapter.notifyDataSetChanged();
        unbindAdapter.notifyDataSetChanged();

    }

    /**
     * Back navigation is handed to the login host, and returning true marks the press as consumed.
     */
    @Override
    public boolean onBackPressed() {
        loginHost.goBack();
        return true;
    }

    /**
     * Requests the account detail for the given uin and token, together with the ticket from
     * accountInfo, so accountInfo must be non-null when this is called. Every callback returns
     * early when the activity is gone or finishing, so no UI work happens on a closed screen.
     */
    protected void fetchAccountInfo(final String uin, final String token) {
        new AccountDetailRequest(activity, Core.config().getProductCode(),
                transmissionData.mode,
                uin,
                token,
                accountInfo.ticket,
                false,
                new RequestCallback<AccountDetail>(activity, Core.config().getProductCode(), transmissionData.mode) {
                    @Override
                    public void onSuccess(AccountDetail result) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // accountInfo is reread from storage before the new detail is cached and
                        // before binding starts or the lists are built.
                        loadAccountInfo();

                        // The detail is cached under uin, while setupLists and refreshLists read
                        // it back using accountInfo.uid.
                        Core.session().putAccountDetail(uin, result);
                        // With a direct-bind login type, the host's top page is popped and binding
                        // for that type starts right away, so the lists are never built on this
                        // path.
                        if (transmissionData.getLoginType() != null && transmissionData.getLoginType().isDirectBind()) {
                            loginHost.pop(loginHost.getTop());
                            launchBinding(transmissionData.getLoginType());
                        } else {
                            setupLists();
                        }
                    }

                    @Override
                    public void onFailure(int resultCode, ApiError resultMessage) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // On a plain failure an error alert is shown, and the screen finishes only
                        // when the alert is dismissed, using the session's finish reason.
                        Alerts.Builder.error(activity, resultMessage, new Alerts.OnDismiss() {
                            @Override
                            public void onDismiss() {
                                navigator.finish(new ResultHandler.FailureResult(Core.session().getFinishReason()),
                                        transmissionData.getExtras());
                            }
                        }).show();
                    }

                    @Override
                    public void onLoginExpired(final ApiError resultMessage) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        navigator.finish(new ResultHandler.LogoutResult(defaultMode, resultMessage),
                                transmissionData.getExtras());
                    }

                    @Override
                    public void onAccountInvalid(final ApiError resultMessage) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        navigator.finish(new ResultHandler.LogoutResult(defaultMode, resultMessage),
                                transmissionData.getExtras());
                    }

                    @Override
                    public void onSwitchAccount(final String serverTime, LoginResult resultMessage) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadAccountInfo();
                        // The login type is forced to GUEST before the switch-account result is
                        // handed back. UnbindRequestCallback does the same.
                        resultMessage.loginType = LoginType.GUEST;
                        navigator.finish(new ResultHandler.SwitchAccountResult(LoginMode.SWITCH_ACCOUNT,
                                serverTime,
                                resultMessage), transmissionData.getExtras());
                    }
                }).start();
    }

    /**
     * When the transmission mode targets a specific account, that mode and accountId are kept.
     * Otherwise binding uses BIND_USER with no identity. Email platforms go through the in-app
     * LoginLauncher on the same host, and every other platform goes through LoginEntry.launch with
     * the platform id.
     */
    private void launchBinding(LoginType platform) {
        boolean trigger = LoginMode.targetsAccount(transmissionData.mode);
        LoginMode mode = trigger ? transmissionData.mode : defaultMode;
        String identity = trigger ? transmissionData.accountId : null;
        LoginData loginData = new LoginData(mode, identity, null).withType(platform);

        if (platform.isEmail()) {
            new LoginLauncher(activity, loginHost, loginData, new ResultHandler(activity, false, false)).start();
        } else {
            LoginEntry.launch(activity, platform.getId(), loginData);
        }

    }
    /**
     * The positive button hands the platform to UnbindClickListener, which sends the unbind
     * request. The negative listener is empty, so cancelling only closes the dialog.
     */
    private void showUnbindConfirm(LoginType platform) {
        Alerts.Builder.confirm(activity,
                ResUtils.getString(activity,
                        R.string.netease_mpay_oversea__unbind_warning),
                ResUtils.getString(activity,
                        R.string.netease_mpay_oversea__confirm_sure),
                new UnbindClickListener(this, platform),
                ResUtils.getString(activity,
                        R.string.netease_mpay_oversea__confirm_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Only when the page becomes hidden and the mode does not target a specific account, the
     * current user is reread from storage and the detail is fetched again. If there is no current
     * user, nothing is fetched.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (!visible && !LoginMode.targetsAccount(transmissionData.mode)) {
            accountInfo = new Storage(activity, Core.config().getProductCode()).users().getCurrent();
            if (accountInfo != null) {
                fetchAccountInfo(accountInfo.uid, accountInfo.token);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (27 == requestCode) {
            ResultHandler.Result r = navigator.parseResult(data);
            if (null == r) {
                return;
            }
            if (ResultHandler.ResultCode.LOGOUT == r.code) {
                navigator.finish(new ResultHandler.LogoutResult(LoginMode.BIND_USER, ((ResultHandler.ErrorResult) r).error),
                        transmissionData.getExtras());
            } else if (ResultHandler.ResultCode.CANCEL == r.code) {
                if (r instanceof ResultHandler.ErrorResult) {
                    Alerts.Builder.error(activity, ((ResultHandler.ErrorResult) r).error, null).show();
                }
            } else if (ResultHandler.ResultCode.LOGIN_SUCCESS == r.code) {
                Core.session().setAccountChanged(true);
                accountInfo = new Storage(activity, Core.config().getProductCode()).users().getCurrent();
                fetchAccountInfo(accountInfo.uid, accountInfo.token);
            }
        } else if (34 == requestCode) {
            if (accountInfo != null) {
                setupLists();
            }
        }
    }

    @Override
    public String getPageName() {
        return "bind_account";
    }

    /**
     * The content area stays hidden until the first successful fetch reaches setupLists. If no
     * account can be loaded, the screen closes but the inflated view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__bind,
                container, false);
        TextView title = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        ImageView back = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);

        back.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                loginHost.goBack();
            }
        }.build());

        bindLine = rootView.findViewById(R.id.netease_mpay_oversea__bind_line);
        marginView = rootView.findViewById(R.id.netease_mpay_oversea__margin);

        // The back arrow is hidden when the host's top page has an empty name or when the
        // transmission data turns back off.
        if (TextUtils.isEmpty(loginHost.getTop().name)
                || !transmissionData.showBack) {
            back.setVisibility(View.GONE);
        } else {
            back.setVisibility(View.VISIBLE);
        }
        title.setText(ResUtils.getString(activity, R.string.netease_mpay_oversea__bind_account));

        hideContent(rootView);

        TextView bindTips = rootView.findViewById(R.id.netease_mpay_oversea__bind_tips);
        BindGuide bindGuide = Core.session().getBindGuide();
        // The tip text comes from the session's bind guide, and the tip view is hidden when there
        // is no guide or its tips are empty.
        if (bindGuide == null || TextUtils.isEmpty(bindGuide.tips)) {
            bindTips.setVisibility(View.GONE);
        } else {
            bindTips.setText(bindGuide.tips);
            bindTips.setVisibility(View.VISIBLE);
        }

        loadAccountInfo();
        if (accountInfo == null) {
            navigator.finish(new ResultHandler.CloseResult(defaultMode), transmissionData.getExtras());
            return rootView;
        }

        fetchAccountInfo(accountInfo.uid,
                accountInfo.token);

        return rootView;
    }

    /**
     * A null root view is ignored. Otherwise only the content container is hidden, and the title
     * bar stays visible.
     */
    protected void hideContent(View rootView) {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.GONE);
    }

    /**
     * The shared loading indicator is hidden even when rootView is null.
     */
    private void showContent(View rootView) {
        Loading.getInstance().hide();
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.VISIBLE);
    }

    /**
     * In account-targeting modes, the account saved under transmissionData.accountId is converted
     * to AccountInfo, or null if there is none. In all other modes, the current user from storage
     * is used, which can also be null.
     */
    private void loadAccountInfo() {
        if (LoginMode.targetsAccount(transmissionData.mode)) {
            Storage storage = new Storage(activity, Core.config().getProductCode());
            Account ac = storage.accounts().find(transmissionData.accountId);
            accountInfo = ac != null ? ac.toAccountInfo() : null;
        } else {
            accountInfo = new Storage(activity, Core.config().getProductCode()).users().getCurrent();
        }
    }



    /**
     * The section is visible only for a bound email platform. Its title shows the account name,
     * and its reset-password link is fitted to a width resource picked by the device's current
     * orientation, with 18 and 1.5f passed to fitText. The whole link text is highlighted, falling
     * back to plain text if highlighting throws. A click starts a BIND_RESET_PWD login for that
     * email platform.
     */
    private void showEmailSection(boolean emailBound, final LoginType emailPlatform, AccountDetail accountDetail) {
        View emailSection = activity.findViewById(R.id.netease_mpay_oversea__hydra_email);
        emailSection.setVisibility(emailBound ? View.VISIBLE : View.GONE);
        if (emailBound) {
            TextView accountManageTitle = emailSection.findViewById(R.id.netease_mpay_oversea__bind_title);
            accountManageTitle.setText(accountDetail.getAccountName(emailPlatform));

            TextView accountManageView = emailSection.findViewById(R.id.netease_mpay_oversea__email_verify);
            String showText = ResUtils.getString(activity, R.string.netease_mpay_oversea__reset_password);
            TextStyles.fitText(showText, accountManageView,
                    isLandscape(activity) ? activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_120) : activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_95),
                    18, 1.5f);
            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight);
            try {
                accountManageView.setText(TextStyles.highlight(showText, new int[]{highlightColor},
                        new String[]{showText}, null));
            } catch (Exception e) {
                accountManageView.setText(showText);
            }

            accountManageView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    startLogin(LoginMode.BIND_RESET_PWD, emailPlatform);
                }
            });
        }
    }

    /**
     * Unlike launchBinding, this always uses the given mode with no account identity, and it
     * starts the launcher with the host's target.
     */
    private void startLogin(LoginMode mode, LoginType type) {
        LoginData loginData = new LoginData(mode, null).withType(type);
        new LoginLauncher(activity, loginHost, loginData, new ResultHandler(activity, false, false)).startWith(hostArgs.target);
    }

    /**
     * Reads the live configuration orientation. This differs from the landscape boolean resource
     * that setupLists uses to choose the column count.
     */
    public boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Mirrors the email section for a bound passport platform: it shows the nickname and fits the
     * reset-password text the same way. A click opens the URL from buildPassportInfo instead of
     * starting a login flow.
     */
    private void showPassportSection(boolean passportBind, final LoginType passportPlatform, AccountDetail accountDetail) {
        View passportSection = activity.findViewById(R.id.netease_mpay_oversea__passport);
        passportSection.setVisibility(passportBind ? View.VISIBLE : View.GONE);
        if (passportBind) {

            TextView nickName = passportSection.findViewById(R.id.netease_mpay_oversea__nickname);
            nickName.setText(accountDetail.getAccountName(passportPlatform));

            TextView usercenterView = passportSection.findViewById(R.id.netease_mpay_oversea__account_manage);
            String showText = ResUtils.getString(activity, R.string.netease_mpay_oversea__reset_password);
            TextStyles.fitText(showText, usercenterView,
                    isLandscape(activity) ? activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_120) : activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_95),
                    18, 1.5f);
            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight);
            try {
                usercenterView.setText(TextStyles.highlight(showText, new int[]{highlightColor},
                        new String[]{showText}, null));
            } catch (Exception e) {
                usercenterView.setText(showText);
            }

            usercenterView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ScreenUtils.openUrl(activity, buildPassportInfo());
                }
            });
        }

    }

    /**
     * The URL is built from the product code, the stored device id (an empty string when there is
     * no device record), the session language, and accountInfo's uid and token, so accountInfo
     * must be non-null when the link is clicked.
     */
    private String buildPassportInfo() {
        Storage storage = new Storage(activity, Core.config().getProductCode());
        Device info = storage.devices().get();
        return PassportUrl.build(activity,
                Core.config().getProductCode(),
                info != null ? info.id : "",
                Core.session().getLanguage(),
                accountInfo.uid,
                accountInfo.token);
    }


}
