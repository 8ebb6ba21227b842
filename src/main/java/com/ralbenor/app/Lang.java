package com.ralbenor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Locale;

/** 다국어. 고른 언어를 시스템 언어보다 우선해 앱 전체에 적용한다. */
final class Lang {

    /** 지원 언어 코드 - lang_names 와 같은 순서로 짝을 이룬다 */
    static final String[] CODES = {"en", "ko", "ja", "zh-CN", "es"};

    private Lang() {
    }

    /**
     * Any code not listed falls back to English.
     */
    static Locale locale(String code) {
        switch (code) {
            case "ko":
                return Locale.KOREAN;
            case "ja":
                return Locale.JAPANESE;
            case "zh-CN":
                return Locale.SIMPLIFIED_CHINESE;
            case "es":
                // Spanish has no predefined Locale constant.
                return new Locale("es");
            default:
                return Locale.ENGLISH;
        }
    }

    /**
     * 저장된 언어에 맞춰 Context를 감싼다.
     * 동시에 Locale.setDefault() 로 기본 로케일도 같은 언어로 맞춘다.
     */
    static Context wrap(Context base) {
        Locale l = locale(Store.lang(base));
        // Also changes the JVM default locale, so default-locale formatting in the app follows the
        // chosen language.
        Locale.setDefault(l);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(l);
        cfg.setLayoutDirection(l);
        // Returns a new Context; base keeps its own configuration.
        return base.createConfigurationContext(cfg);
    }

    /** 현재 언어가 CODES 의 몇 번째인지 */
    static int index(Context c) {
        String cur = Store.lang(c);
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(cur)) return i;
        return 0;
    }

    /** 언어 선택 대화상자 - 고르면 저장하고 화면을 다시 그린다 */
    static void pick(Activity a) {
        String[] names = a.getResources().getStringArray(R.array.lang_names);
        new AlertDialog.Builder(a)
                .setTitle(R.string.lang_title)
                .setSingleChoiceItems(names, index(a), (d, w) -> {
                    d.dismiss();
                    // Recreates only when the language actually changed, avoiding a pointless
                    // restart.
                    if (!CODES[w].equals(Store.lang(a))) {
                        Store.setLang(a, CODES[w]);
                        a.recreate();   // 새 언어로 다시 그린다
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 현재 언어를 보여 주고 누르면 언어 선택을 여는 버튼 */
    static TextView button(Activity a) {
        String[] names = a.getResources().getStringArray(R.array.lang_names);
        TextView t = Ui.chip(a, names[index(a)] + " ▾", Ui.INK, Ui.FIELD);
        t.setTextSize(13f);
        t.setContentDescription(a.getString(R.string.lang_title));   // 스크린리더용
        t.setBackground(Ui.pressable(Color.WHITE, Ui.dp(a, 99f)));
        t.setOnClickListener(v -> pick(a));
        return t;
    }
}
