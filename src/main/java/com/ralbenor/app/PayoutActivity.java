/*
 * A screen for linking the bank account that receives payouts, which also lists each recording's
 * payout status. render builds the page from Store and the local session state. onResume calls
 * render and then asks the server for the received total and waiting count on a background thread,
 * filling them in afterwards. The account section shows either the linked account with a change
 * chip or the bank chips and number input, chosen by whether an account is stored and by the
 * editing flag. Saving stores the account locally, posts its label, then runs onResume and
 * Payout.checkNew.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public class PayoutActivity extends BaseActivity {
    private String[] bankValues;
    /**
     * The selected bank's stored value, compared with each chip's tag rather than its shown name.
     */
    private String bank;
    /**
     * Reassigned on every render, so showServer writes into the views currently shown.
     */
    private TextView total, status;
    /**
     * Forces the input form even when an account is stored; save clears it.
     */
    private boolean editing;

    /** 저장된 은행 '값'을 화면에 보여줄 '이름'으로 바꾼다 */
    static String bankLabel(Context c, String value) {
        String[] vals = c.getResources().getStringArray(R.array.bank_values);
        String[] names = c.getResources().getStringArray(R.array.banks);
        for (int i = 0; i < vals.length && i < names.length; i++)
            if (vals[i].equals(value)) return names[i];
        return value;
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
        // 받은 금액과 대기 건수는 서버에 물어본다
        new Thread(() -> {
            try {
                JSONObject r = Uploader.callJson(this, "GET", "/api/payout/account", null);
                runOnUiThread(() -> showServer(r));
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void showServer(JSONObject r) {
        total.setText(Ui.won(this, r.optInt("total")));
        // The status line is overwritten only for a positive count; otherwise the local account
        // text remains.
        int waiting = r.optInt("waiting");
        if (waiting > 0) status.setText(getString(R.string.waiting_status, waiting));
    }

    private void render() {
        bankValues = getResources().getStringArray(R.array.bank_values); // 저장하는 값(고정)
        String[] bankNames = getResources().getStringArray(R.array.banks); // 보여주는 이름(번역됨)
        LinearLayout body = Ui.page(this, getString(R.string.menu_payout), true);
        // With no stored bank, the first value is preselected.
        bank = Store.bank(this).isEmpty() ? bankValues[0] : Store.bank(this);

        // 받은 돈 + 계좌 한 줄
        LinearLayout top = Ui.card(this);
        top.addView(Ui.text(this, getString(R.string.received), 13, Ui.SUB, false));
        total = Ui.text(this, "-", 28, Ui.INK, true);
        total.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        top.addView(total);
        status = Ui.text(this, Store.account(this).isEmpty()
                ? getString(R.string.no_account)
                : getString(R.string.receive_to, label()), 13, Ui.SUB, false);
        top.addView(status);
        Ui.add(this, body, top);

        // 입금 계좌 — 입력
        body.addView(Ui.sectionTitle(this, getString(R.string.deposit_account)));
        if (!Store.account(this).isEmpty() && !editing) {
            LinearLayout c = Ui.listCard(this);
            TextView change = Ui.chip(this, getString(R.string.change_account), Ui.SUB, Ui.FIELD);
            // Sets editing and renders again so the input form replaces this row.
            change.setOnClickListener(v -> {
                editing = true;
                render();
            });
            c.addView(Ui.row(this, Icon.STAR, Ui.ACCENT_INK, Ui.ACCENT_SOFT,
                    bankLabel(this, Store.bank(this)),
                    getString(R.string.linked_line, Store.maskedAccount(this)),
                    change, null));
            Ui.add(this, body, c);
        } else {
            LinearLayout acc = Ui.card(this);
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = new LinearLayout(this);
            hs.addView(chips);
            for (int bi = 0; bi < bankValues.length; bi++) {
                final String b = bankValues[bi]; // 저장용 값
                // Falls back to the stored value as its text when the names array is shorter.
                TextView c = Ui.chip(this, bi < bankNames.length ? bankNames[bi] : b, 0, 0);
                c.setTag(b); // 비교는 값으로 → 언어가 바뀌어도 선택이 풀리지 않는다
                c.setTextSize(14);
                c.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
                c.setOnClickListener(v -> {
                    bank = b;
                    paint(chips);
                });
                chips.addView(c, Ui.margins(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 8, 0));
            }
            // Highlights the current bank before any tap.
            paint(chips);
            acc.addView(hs);

            EditText input = Ui.input(this, getString(R.string.account_hint), "", InputType.TYPE_CLASS_NUMBER);
            acc.addView(input, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 14));
            acc.addView(Ui.button(this, getString(R.string.link_and_receive), true, v ->
                    save(input.getText().toString().replaceAll("[^0-9]", ""))));
            Ui.add(this, body, acc);
        }
        TextView note = Ui.text(this, getString(R.string.payout_note), 12, Ui.SUB, false);
        note.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 6));
        body.addView(note);

        // 녹음별 상태
        body.addView(Ui.sectionTitle(this, getString(R.string.payout_history)));
        LinearLayout list = Ui.listCard(this);
        int n = 0;
        for (File d : Store.sessions(this)) {
            JSONObject st = Uploader.localState(d);
            JSONObject p = st.optJSONObject("payout");
            if (p == null) continue;
            String id = d.getName();
            // Any status other than "sent" is shown as waiting.
            boolean sent = p.optString("status").equals("sent");
            TextView right = sent
                    ? Ui.text(this, Ui.plusWon(this, p.optInt("amount")), 15, Ui.OK, true)
                    : Ui.chip(this, getString(R.string.waiting_chip, p.optInt("amount")),
                            Ui.ACCENT_INK, Ui.ACCENT_SOFT);
            list.addView(Ui.row(this, sent ? Icon.CHECK : Icon.STAR, sent ? Ui.OK : Ui.ACCENT_INK, sent ? Ui.OK_SOFT : Ui.ACCENT_SOFT,
                    Store.titleOf(this, st, getString(R.string.recording)),
                    (id.length() >= 8 ? id.substring(0, 4) + "." + id.substring(4, 6) + "." + id.substring(6, 8) : id)
                            + " · " + (sent ? p.optString("label") : getString(R.string.waiting_account)),
                    right, null));
            n++;
        }
        // A placeholder row is added only when no session had a payout object.
        if (n == 0) list.addView(Ui.row(this, Icon.LIST, Ui.SUB, Ui.FIELD,
                getString(R.string.no_payouts), getString(R.string.no_payouts_desc), null, null));
        Ui.add(this, body, list);
    }

    private String label() {
        // Bank name plus the masked account with its bullets turned into asterisks; it is both
        // shown and sent to the server.
        return bankLabel(this, Store.bank(this)) + " " + Store.maskedAccount(this).replace("••••", "****");
    }

    private void paint(LinearLayout chips) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView c = (TextView) chips.getChildAt(i);
            // String.valueOf turns a missing tag into "null", which matches no bank value.
            boolean on = String.valueOf(c.getTag()).equals(bank);
            c.setTextColor(on ? Color.WHITE : Ui.SUB);
            c.setBackground(Ui.round(on ? Ui.PRIMARY : Ui.FIELD, Ui.dp(this, 99)));
        }
    }

    private void save(String digits) {
        // Accepts 10 to 16 digits inclusive; anything else only shows a toast.
        if (digits.length() < 10 || digits.length() > 16) {
            Toast.makeText(this, R.string.check_account, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved locally before the request, so the account stays linked even if the post fails.
        Store.setPayout(this, bank, digits);
        editing = false;
        // Built on the UI thread after saving, so it reflects the new bank and number.
        String lb = label();
        new Thread(() -> {
            String msg;
            try {
                JSONObject r = Uploader.callJson(this, "POST", "/api/payout/account",
                        new JSONObject().put("label", lb));
                // sent_now > 0 reports how many payouts went out; zero or missing means the next
                // ones will be paid. Any exception instead reports a local-only save.
                int sent = r.optInt("sent_now");
                msg = sent > 0 ? getString(R.string.sent_waiting, sent) : getString(R.string.next_paid);
                // Runs only after a successful post.
                Uploader.refreshPending(this);
            } catch (Exception e) {
                msg = getString(R.string.saved_local);
            }
            String m = msg;
            runOnUiThread(() -> {
                Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                // Calls onResume directly to render the page again and refetch server totals, then
                // lets checkNew announce any newly sent payout.
                onResume();
                Payout.checkNew(this);
            });
        }).start();
    }
}
