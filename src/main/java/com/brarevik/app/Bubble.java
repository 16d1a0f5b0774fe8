/*
 * Shows a draggable floating button in its own overlay window, plus up to two more overlay
 * windows: a status pill beside it and one menu, either a three-option fan or a full list. Callers
 * drive the button's look through stage, result, error, paused, resumed and idle, which swap the
 * face icon, recolour the progress ring and post timed returns to idle on one main-thread Handler.
 * Touches on the button become drags, taps or long presses, and menu choices go back through
 * Listener as action strings. show() must run first, since it builds the views and window params
 * every other method reads; hide() removes all windows and cancels every pending callback.
 */
package com.brarevik.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Burbuja flotante que vive por encima de otras apps.
 *
 * - Un toque despliega el abanico de acciones (o reintenta si hubo un error).
 * - Mantener pulsado abre la lista completa de opciones.
 * - Se puede arrastrar; al soltarla se pega al borde más cercano y guarda la posición.
 */
public class Bubble {

    /** Qué opción eligió el usuario en el menú. */
    public interface Listener { void onMenu(String action); void onTap(boolean wasError); }

    /**
     * Colours are ARGB ints: ACCENT marks the idle face and primary actions, RED the error state,
     * and the PANEL, LINE, TEXT and MUTED set styles the menus and the pill.
     */
    private static final int ACCENT = 0xFFFF7A1A;
    private static final int INK    = 0xFF14110F;
    private static final int PANEL  = 0xFF151922;
    private static final int PANEL2 = 0xFF1C212C;
    private static final int LINE   = 0xFF2E3543;
    private static final int TEXT   = 0xFFEEF1F6;
    private static final int MUTED  = 0xFF9AA3B5;
    private static final int RED    = 0xFFEF4444;

    // {acción, icono, etiqueta}: el abanico reparte 3 opciones alrededor de la burbuja;
    // ITEMS alimenta la lista completa
    private static final String[][] FAN = {
        { "analyze",    "scan",     "Aquí" },
        { "analyzeApp", "phone",    "En la app" },
        { "more",       "dots",     "Más" },
    };
    /**
     * Used instead of FAN by openFan() while isPaused is true. Both fan arrays must hold exactly
     * three rows, one per angle in openFan(); a fourth row would index past the angle array.
     */
    private static final String[][] FAN_PAUSED = {
        { "shotHelp", "scan",  "Cómo analizar" },
        { "pause",    "play",  "Reanudar" },
        { "more",     "dots",  "Más" },
    };
    /**
     * Rows of openList(). The "pause" row is relabelled to resume while paused, and "off" gets a
     * warning tint. Column 0 is the string that reaches Listener.onMenu.
     */
    private static final String[][] ITEMS = {
        { "analyze",     "scan",    "Analizar aquí" },
        { "analyzeApp",  "phone",   "Analizar en la app" },
        { "retry",       "retry",   "Reintentar último" },
        { "card",        "map",     "Ver tarjeta del último" },
        { "taken",       "taken",   "Lo tomé" },
        { "skipped",     "skipped", "No lo tomé" },
        { "maps",        "nav",     "Abrir ruta en Maps" },
        { "app",         "mountain","Abrir la app" },
        { "pause",       "pause",   "Pausar captura" },
        { "hide",        "hide",    "Ocultar 1 minuto" },
        { "off",         "power",   "Quitar el botón" },
    };

    /**
     * Application context taken in the constructor, so the overlay windows keep no reference to
     * the caller's own context.
     */
    private final Context ctx;
    private final Listener listener;
    private final WindowManager wm;
    /**
     * One Handler on the main looper carries every delayed action (long press, auto-close, return
     * to idle, label hiding), so hide() can cancel them all with one call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DisplayMetrics dm;
    /**
     * Side of the square bubble window in pixels, 62dp; e.g. 124 px at density 2. Most geometry
     * below starts from lp.x/lp.y plus size/2, the bubble centre.
     */
    private final int size;

    private FrameLayout root;            // contenedor de la burbuja
    private RingView ring;
    private ImageView face;
    private Icon faceIcon;
    private TextView label;
    /**
     * lp positions the bubble window; labelLp exists only while the pill window is attached and is
     * reset to null along with it.
     */
    private WindowManager.LayoutParams lp, labelLp;
    /**
     * The attached menu window, fan or list; both open methods call closeMenu() first, so at most
     * one exists at a time.
     */
    private View menu;

    /**
     * True only between error() and the next stage, result, paused or idle; while set, a plain tap
     * calls onTap(true) instead of opening the fan.
     */
    private boolean errorPending = false;
    /**
     * Kept as fields so the same instance is both posted and removed from the Handler; a fresh
     * method reference each time could never be cancelled.
     */
    private final Runnable backToIdle = this::idle;
    private final Runnable autoClose  = this::closeMenu;

    /**
     * Survives idle(): while true, idle shows the pause face, the fan uses FAN_PAUSED and the list
     * offers resume. Only resumed() clears it.
     */
    private boolean isPaused = false;
    private final Runnable hideLabel = this::removeLabel;

    /**
     * Only gathers services and metrics; no view or window exists until show().
     */
    Bubble(Context c, Listener l) {
        ctx = c.getApplicationContext();
        listener = l;
        wm = ctx.getSystemService(WindowManager.class);
        dm = ctx.getResources().getDisplayMetrics();
        size = dp(62);
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2.75, dp(13) = round(35.75) = 36.
     */
    private int dp(float v) { return Math.round(v * dm.density); }

    /** TYPE_APPLICATION_OVERLAY en Oreo+, TYPE_PHONE (obsoleto) en versiones anteriores. */
    private int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Oval background; a stroke is added only for positive widths, so 0 (used for the pill's dot)
     * gives a plain filled circle. Callers pass widths already converted by dp().
     */
    private static GradientDrawable circle(int color, int strokePx, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        if (strokePx > 0) g.setStroke(strokePx, strokeColor);
        return g;
    }

    /**
     * Rounded rectangle background; the radius is taken as pixels, and callers pass dp(...)
     * results.
     */
    private static GradientDrawable pill(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        return g;
    }

    // ───────────────────────── construcción ─────────────────────────

    void show() {
        // A second call while the bubble is attached does nothing. If addView fails below, root
        // goes back to null so a later call can try again.
        if (root != null) return;

        root = new FrameLayout(ctx);
        ring = new RingView(ctx);
        // The ring fills the whole window and the face sits centred on top, 12dp smaller, so the
        // ring's 4dp stroke shows around it.
        root.addView(ring, new FrameLayout.LayoutParams(size, size));

        face = new ImageView(ctx);
        face.setScaleType(ImageView.ScaleType.FIT_CENTER);
        face.setPadding(dp(13), dp(13), dp(13), dp(13));
        face.setElevation(dp(5));
        // This first icon is replaced at once by setFace(), which also sets the circular
        // background.
        faceIcon = new Icon("mountain", 0xFFFFFFFF);
        face.setImageDrawable(faceIcon);
        root.addView(face, new FrameLayout.LayoutParams(size - dp(12), size - dp(12), Gravity.CENTER));

        setFace("mountain", ACCENT, 0xFFFFFFFF);

        // Not focusable, so typing in the app underneath is unaffected; NO_LIMITS leaves bounding
        // to clamp() rather than the system.
        lp = new WindowManager.LayoutParams(size, size, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // TOP|START gravity makes lp.x/lp.y plain offsets from the top-left corner, which the drag
        // and snap arithmetic assumes.
        lp.gravity = Gravity.TOP | Gravity.START;
        // posición guardada; por defecto junto al borde derecho, a un 35 % de la altura
        lp.x = ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getInt("bubbleX", dm.widthPixels - size - dp(8));
        lp.y = ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getInt("bubbleY", Math.round(dm.heightPixels * 0.35f));
        // Saved coordinates may come from another screen size or orientation, so they are clamped
        // before the window is added.
        clamp();

        // A drag starts only after moving more than twice the system touch slop on either axis;
        // e.g. a slop of 16 px needs more than 32 px.
        final int slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        root.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: raw touch point and window position at ACTION_DOWN, and whether
            // this gesture became a drag or a long press.
            float downX, downY; int startX, startY;
            boolean moved, longFired;
            // Runs 550 ms after ACTION_DOWN unless a drag began or the bubble was hidden
            // meanwhile; longFired then stops the following ACTION_UP from also acting as a tap.
            final Runnable longPress = () -> {
                if (moved || root == null) return;
                longFired = true;
                vibrate();
                openList();   // pulsación larga → todas las opciones
            };
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY();
                        // Raw screen coordinates are used because the window itself moves during
                        // the drag, and view-relative ones would shift with it.
                        startX = lp.x; startY = lp.y;
                        moved = false; longFired = false;
                        face.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start();
                        main.postDelayed(longPress, 550);
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        // Once moved is set it stays set for the gesture, cancelling the long
                        // press and closing any open menu, so a drag never ends as a tap.
                        if (!moved && (Math.abs(dx) > slop * 2 || Math.abs(dy) > slop * 2)) {
                            moved = true;
                            main.removeCallbacks(longPress);
                            closeMenu();
                        }
                        if (moved) {
                            // Position is the start position plus total finger travel, not summed
                            // deltas, so rounding does not build up over many moves.
                            lp.x = startX + Math.round(dx);
                            lp.y = startY + Math.round(dy);
                            clamp();
                            safeUpdate(root, lp);
                            // The pill follows the bubble on every move.
                            placeLabel();
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel also ends a drag with a snap, but only a real ACTION_UP can count
                        // as a tap.
                        face.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        main.removeCallbacks(longPress);
                        if (moved) {
                            snapToEdge();
                        } else if (!longFired && e.getAction() == MotionEvent.ACTION_UP) {
                            // A tap while any menu is open only closes it, and returns before
                            // errorPending is checked.
                            if (menu != null) { closeMenu(); return true; }
                            if (errorPending) listener.onTap(true);   // un toque rápido reintenta
                            else { vibrate(); openFan(); }            // si no, se despliega el abanico
                        }
                        return true;
                }
                return false;
            }
        });

        // Adding the overlay can fail, e.g. without overlay permission; root is reset so isShown()
        // reports false.
        try { wm.addView(root, lp); } catch (Exception e) { root = null; }
    }

    // ───────────────────────── geometría ─────────────────────────

    private Rect screen() {
        // From Android R the current window bounds are used, earlier versions read the display
        // metrics; both give the full area in pixels from the top-left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return wm.getCurrentWindowMetrics().getBounds();
        }
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        return new Rect(0, 0, m.widthPixels, m.heightPixels);
    }

    private int sysDimen(String name, int fallbackDp) {
        // Looks up a framework dimension by name; getIdentifier returns 0 when it does not exist,
        // and the fallback dp value is used then.
        int id = ctx.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : dp(fallbackDp);
    }

    /** Mantiene la burbuja dentro de la pantalla y fuera de las barras del sistema. */
    private void clamp() {
        if (lp == null) return;
        Rect s = screen();
        // Vertical range runs from 8dp below the status bar to 8dp above the navigation bar. E.g.
        // height 2340, size 124, nav bar 96 and 8dp = 16 give bottom = 2340 - 124 - 96 - 16 =
        // 2104.
        int top = sysDimen("status_bar_height", 28) + dp(8);
        int bottom = s.height() - size - sysDimen("navigation_bar_height", 48) - dp(8);
        lp.x = Math.max(0, Math.min(lp.x, s.width() - size));
        // Math.max(top, bottom) covers short screens: if bottom falls above top, y is pinned at
        // top instead of the range inverting. Horizontally the bubble may touch either edge.
        lp.y = Math.max(top, Math.min(lp.y, Math.max(top, bottom)));
    }

    private void savePos() {
        // apply() writes in the background, and the keys are the ones show() reads.
        ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).edit().putInt("bubbleX", lp.x).putInt("bubbleY", lp.y).apply();
    }

    /** Imán hacia el borde más cercano. */
    private void snapToEdge() {
        if (root == null) return;
        clamp();
        Rect s = screen();
        // Edge chosen by the bubble centre against the screen middle. E.g. width 1080, size 124,
        // 6dp = 12: x = 700 gives centre 762 > 540, so the target is 1080 - 124 - 12 = 944.
        int target = (lp.x + size / 2 > s.width() / 2) ? s.width() - size - dp(6) : dp(6);
        ValueAnimator a = ValueAnimator.ofInt(lp.x, target);
        a.setDuration(220);
        a.setInterpolator(new DecelerateInterpolator());
        // Each frame moves only x; y keeps its clamped value. Frames stop touching the window once
        // hide() has cleared root.
        a.addUpdateListener(an -> {
            if (root == null) return;
            lp.x = (Integer) an.getAnimatedValue();
            safeUpdate(root, lp);
            placeLabel();
        });
        a.addListener(new AnimatorListenerAdapter() {
            // The position is saved once, when the animation ends, so a drag persists only after
            // its snap.
            @Override public void onAnimationEnd(Animator an) { savePos(); }
        });
        a.start();
    }

    /** Vuelve a meter la burbuja en pantalla si quedó fuera y guarda la nueva posición. */
    void ensureOnScreen() {
        if (root == null) return;
        // Compares before and after clamp() so windows are updated and prefs written only when the
        // position had to change, such as after a rotation to a narrower width.
        int ox = lp.x, oy = lp.y;
        clamp();
        if (ox != lp.x || oy != lp.y) { safeUpdate(root, lp); placeLabel(); savePos(); }
    }

    void resetPosition() {
        if (root == null) return;
        closeMenu();
        Rect s = screen();
        // Same right-edge target as snapToEdge and the same 35 % height as the first-run default,
        // saved at once.
        lp.x = s.width() - size - dp(6);
        lp.y = Math.round(s.height() * 0.35f);
        clamp();
        safeUpdate(root, lp);
        placeLabel();
        savePos();
        // Short pulse, 140 ms up to 118 % then 180 ms back, marking where the bubble went.
        face.animate().scaleX(1.18f).scaleY(1.18f).setDuration(140)
                .withEndAction(() -> face.animate().scaleX(1f).scaleY(1f).setDuration(180).start())
                .start();
    }

    void hide() {
        // Null removes every callback and message on this Handler, so no pending idle, auto-close,
        // label hide or long press runs on removed views.
        main.removeCallbacksAndMessages(null);
        closeMenu();
        removeLabel();
        if (root != null) { try { wm.removeView(root); } catch (Exception ignored) {} }
        // root is cleared even if removal threw, so show() rebuilds from scratch.
        root = null;
    }

    boolean isShown() { return root != null; }

    void setVisible(boolean v) {
        // INVISIBLE keeps the windows attached with their positions, unlike hide(); an open menu
        // is left as it is.
        if (root != null) root.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
        if (label != null) label.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    // ───────────────────────── estado visual ─────────────────────────

    private void setFace(String icon, int bg, int color) {
        // Each call builds new drawables for background and icon rather than recolouring the old
        // ones.
        if (face == null) return;
        face.setBackground(circle(bg, dp(2), 0x40FFFFFF));
        faceIcon = new Icon(icon, color);
        face.setImageDrawable(faceIcon);
    }

    /** Procesando: halo girando. progress = 0..1. */
    void stage(String msg, float progress) {
        // Needs show() to have run, since ring is created there. Cancels any scheduled return to
        // idle so a running job is not reset mid-way, and clears a previous error so taps open the
        // fan again.
        main.removeCallbacks(backToIdle);
        errorPending = false;
        setFace("mountain", PANEL, ACCENT);
        ring.set(progress, ACCENT, true);
        showLabel(msg, 0xF2151922, TEXT, ACCENT);
    }

    /** Terminado: color según el resultado y vuelta sola al estado de reposo. */
    void result(String msg, int color) {
        main.removeCallbacks(backToIdle);
        errorPending = false;
        setFace("check", color, INK);
        // Full ring in the result colour, not spinning; after 9 s backToIdle resets face, ring and
        // pill.
        ring.set(1f, color, false);
        showLabel(msg, 0xF2151922, TEXT, color);
        main.postDelayed(backToIdle, 9000);
    }

    void error(String msg) {
        main.removeCallbacks(backToIdle);
        // The error stays 30 s, longer than a result, and until then a tap retries through
        // onTap(true).
        errorPending = true;
        setFace("retry", RED, 0xFFFFFFFF);
        ring.set(1f, RED, false);
        showLabel(msg + " · toca para reintentar", 0xF2151922, 0xFFFFC9C9, RED);
        main.postDelayed(backToIdle, 30000);
    }

    /** Aviso pasajero sin cambiar el estado. */
    void hint(String msg) {
        // Face, ring and errorPending stay untouched; only the pill changes. showLabel already
        // cancelled hideLabel, so the 5 s timer starts fresh.
        showLabel(msg, 0xF2151922, TEXT, ACCENT);
        main.removeCallbacks(hideLabel);
        main.postDelayed(hideLabel, 5000);
    }

    void paused(String msg) {
        main.removeCallbacks(backToIdle);
        errorPending = false;
        isPaused = true;
        setFace("pause", 0xFF2A2F3A, MUTED);
        ring.set(0f, ACCENT, false);
        showLabel(msg, 0xF2151922, TEXT, MUTED);
        // The label goes after 6 s but the pause face stays, since isPaused is kept across idle().
        main.postDelayed(hideLabel, 6000);
    }

    void resumed() {
        isPaused = false;
        // idle() picks the normal face now that isPaused is false.
        idle();
    }

    void idle() {
        errorPending = false;
        // Returns early before show() has built the face. The posted backToIdle also ends here.
        if (face == null) return;
        if (isPaused) setFace("pause", 0xFF2A2F3A, MUTED);
        else setFace("mountain", ACCENT, 0xFFFFFFFF);
        ring.set(0f, ACCENT, false);
        // Removes the pill window entirely rather than hiding it; the next showLabel creates a new
        // one.
        removeLabel();
    }

    // ───────────────────────── pastilla de estado ─────────────────────────

    /** Pastilla junto a la burbuja que dice qué está pasando, sin abrir nada. */
    private void showLabel(String text, int bg, int color, int dot) {
        // Any pending auto-hide is cancelled first so an old timer cannot remove the new message;
        // callers that want a timeout post hideLabel again afterwards.
        main.removeCallbacks(hideLabel);
        if (root == null) return;
        // The pill window is created once and reused; later calls only restyle and retext it.
        if (label == null) {
            label = new TextView(ctx);
            label.setTextSize(14);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Width capped at 60 % of the screen, e.g. 648 px on a 1080 px display, so long
            // messages wrap.
            label.setMaxWidth(Math.round(dm.widthPixels * 0.6f));
            label.setPadding(dp(12), dp(8), dp(14), dp(8));
            label.setCompoundDrawablePadding(dp(8));
            // NOT_TOUCHABLE lets taps pass through the pill to whatever lies beneath.
            labelLp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // labelLp must exist before placeLabel(), which returns early without it; the layout
            // update inside fails quietly because the window is not added yet.
            placeLabel();
            // If the window cannot be added, this message is dropped.
            try { wm.addView(label, labelLp); } catch (Exception e) { label = null; return; }
        }
        GradientDrawable bgd = pill(bg, dp(12));
        bgd.setStroke(dp(1), LINE);
        label.setBackground(bgd);
        // An 8dp dot in the status colour sits at the start of the text.
        GradientDrawable d = circle(dot, 0, 0);
        d.setSize(dp(8), dp(8));
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
        label.setTextColor(color);
        // Strips runs of symbol characters, unassigned code points, variation selector U+FE0F and
        // zero-width joiner U+200D with the spaces after them, so a leading emoji and its space
        // are dropped and only the words remain.
        label.setText(text.replaceAll("[\\p{So}\\p{Cn}\\x{FE0F}\\x{200D}]+\\s*", "").trim());
    }

    /** ¿La burbuja está en la mitad derecha? Decide hacia dónde se abre todo. */
    private boolean onRight() { return lp.x + size / 2 > dm.widthPixels / 2; }

    private void placeLabel() {
        // Does nothing while no pill exists.
        if (labelLp == null) return;
        // siempre por el lado libre de la pantalla, así no se sale del borde
        boolean right = onRight();
        labelLp.gravity = (right ? Gravity.END : Gravity.START) | Gravity.TOP;
        // With END gravity x counts from the right edge: width - lp.x is the distance from the
        // right edge to the bubble's left side, so the pill ends 6dp left of the bubble. With
        // START it begins 6dp past the bubble's right side.
        labelLp.x = (right ? (dm.widthPixels - lp.x) : (lp.x + size)) + dp(6);
        // The pill's top is set 18dp above the bubble's vertical centre.
        labelLp.y = lp.y + size / 2 - dp(18);
        if (label != null) safeUpdate(label, labelLp);
    }

    private void removeLabel() {
        if (label != null) { try { wm.removeView(label); } catch (Exception ignored) {} }
        // Both are nulled even if removeView threw, so placeLabel stops and showLabel builds a new
        // window.
        label = null; labelLp = null;
    }

    // ───────────────────────── menú ─────────────────────────

    /**
     * Abanico de acciones alrededor de la burbuja, abierto HACIA EL LADO LIBRE DE LA PANTALLA:
     *   - burbuja al lado derecho → las opciones salen hacia la izquierda;
     *   - burbuja al lado izquierdo → salen hacia la derecha.
     */
    private void openFan() {
        // Chosen before closeMenu so the fan reflects isPaused at the moment of the tap.
        String[][] items = isPaused ? FAN_PAUSED : FAN;
        // The fan replaces any open menu and the pill, which would overlap it.
        closeMenu();
        removeLabel();

        // Button 50dp, label width 84dp, 6dp gap, and button centres on a circle of radius 104dp
        // around the bubble centre; a row is button plus gap plus label wide.
        final int btn = dp(50), lw = dp(84), gap = dp(6), radius = dp(104);
        final int rowW = btn + gap + lw;
        final int cx = lp.x + size / 2, cy = lp.y + size / 2;
        final boolean right = onRight();

        // ángulos de cada botón, hacia el lado libre
        final double[] angles = right ? new double[]{232, 180, 128} : new double[]{-52, 0, 52};

        // Angles are degrees with y pointing down, so on the right 232 is up-left, 180 left and
        // 128 down-left. E.g. density 2, radius = 208: 232 gives bx = cx - 128, by = cy - 164. The
        // loop also gathers the bounding box of all rows.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        final int[][] pos = new int[items.length][2];   // esquina sup-izq de cada fila
        for (int k = 0; k < items.length; k++) {
            double rad = Math.toRadians(angles[k]);
            int bx = cx + (int)Math.round(radius * Math.cos(rad));
            int by = cy + (int)Math.round(radius * Math.sin(rad));
            // la fila crece ALEJÁNDOSE del borde, así no se sale de la pantalla
            pos[k][0] = right ? (bx + btn / 2 - rowW) : (bx - btn / 2);
            // On the right the button sits at the row's right end and the label extends left; e.g.
            // btn 100, rowW 280 puts the row's left at bx - 230. The top is the button centre
            // minus half a button.
            pos[k][1] = by - btn / 2;
            minX = Math.min(minX, pos[k][0]); minY = Math.min(minY, pos[k][1]);
            maxX = Math.max(maxX, pos[k][0] + rowW); maxY = Math.max(maxY, pos[k][1] + btn);
        }
        // que siempre quepa entero en vertical, aunque la burbuja esté muy arriba o abajo
        int shy = 0;
        // shy shifts all rows vertically: if minY is -20 at density 2, shy = 16 + 20 = 36 moves
        // the fan down to 8dp from the top; at the bottom 60dp is kept free. pos[] keeps unshifted
        // values, so shy is added again wherever rows are placed.
        if (minY < dp(8)) shy = dp(8) - minY;
        else if (maxY > dm.heightPixels - dp(60)) shy = dm.heightPixels - dp(60) - maxY;
        minY += shy; maxY += shy;

        // panel de atajos opcional; build() deja su ancho y alto (en píxeles) en size[]
        final boolean withDock = ShortcutDock.together(ctx) && ShortcutDock.allowed(ctx);
        // Both dock checks must pass; without the dock dw and dh stay 0 and the dock placement
        // below does not touch the bounds.
        int dw = 0, dh = 0;
        View dock = null;
        if (withDock) {
            // This local size array hides the size field inside the block only; the field is used
            // again right after it.
            int[] size = new int[2];
            // A dock choice closes the menu and is reported to the listener like a fan action.
            dock = ShortcutDock.build(ctx, right, size, c -> { closeMenu(); listener.onMenu(c); });
            dw = size[0]; dh = size[1];
        }

        // el panel va alineado con la burbuja, dentro de la pantalla y bajo el abanico
        Rect s = screen();
        // The dock lines up with the bubble's outer side: its right edge at the bubble's right
        // side when on the right, its left edge at the bubble's left side otherwise, then kept 6dp
        // inside the screen.
        int dockX = right ? (cx + size / 2 - dw) : (cx - size / 2);
        dockX = Math.max(dp(6), Math.min(dockX, s.width() - dw - dp(6)));
        // Default is 12dp under the lowest row; the check below uses the same 60dp bottom reserve
        // as the fan.
        int dockY = maxY + dp(12);
        if (dockY + dh > s.height() - dp(60)) dockY = minY - dp(12) - dh;   // no cabe: encima

        if (withDock) {
            // Bounds grow to include the dock so one menu window covers fan and dock.
            minX = Math.min(minX, dockX); minY = Math.min(minY, dockY);
            maxX = Math.max(maxX, dockX + dw); maxY = Math.max(maxY, dockY + dh);
        }

        // One FrameLayout in one window holds every row; children are placed by margins relative
        // to the window's top-left (minX, minY).
        final FrameLayout canvas = new FrameLayout(ctx);
        for (int k = 0; k < items.length; k++) {
            final String action = items[k][0];
            // Primary rows get the accent button with a dark icon.
            final boolean primary = action.equals("analyze") || action.equals("shotHelp");

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // RTL puts the first child, the button, at the right end with the label to its left,
            // matching the right-side pos[] layout.
            if (right) row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            ImageView ic = new ImageView(ctx);
            ic.setImageDrawable(new Icon(items[k][1], primary ? INK : TEXT));
            ic.setPadding(dp(13), dp(13), dp(13), dp(13));
            ic.setBackground(circle(primary ? ACCENT : PANEL, dp(1.5f), primary ? 0x40FFFFFF : LINE));
            ic.setElevation(dp(4));
            ic.setContentDescription(items[k][2]);
            row.addView(ic, new LinearLayout.LayoutParams(btn, btn));

            TextView tv = new TextView(ctx);
            tv.setText(items[k][2]);
            tv.setTextSize(12);
            tv.setTextColor(TEXT);
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tv.setPadding(dp(9), dp(3), dp(9), dp(4));
            tv.setBackground(pill(0xEB151922, dp(10)));
            tv.setElevation(dp(2));
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tl.setMarginStart(gap);
            row.addView(tv, tl);

            // Tapping either the icon or its label runs the action; "more" opens the full list in
            // place of the fan instead of reaching the listener.
            View.OnClickListener go = v -> {
                closeMenu();
                if (action.equals("more")) openList();
                else listener.onMenu(action);
            };
            ic.setOnClickListener(go);
            tv.setOnClickListener(go);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(rowW, btn);
            // Margins turn screen coordinates into window coordinates; shy is added to the top
            // because pos[] holds pre-shift values while minY is already shifted.
            flp.leftMargin = pos[k][0] - minX;
            flp.topMargin = pos[k][1] + shy - minY;
            canvas.addView(row, flp);

            // se despliega DESDE la burbuja, escalonado, como si creciera de allí
            row.setAlpha(0f); row.setScaleX(.4f); row.setScaleY(.4f);
            // Pivot and starting translation both sit at the button centre, so each row seems to
            // grow out of the bubble centre and fly to its place.
            row.setPivotX(right ? (rowW - btn / 2f) : (btn / 2f));
            row.setPivotY(btn / 2f);
            float tx = cx - (pos[k][0] + (right ? (rowW - btn / 2f) : btn / 2f));
            float ty = cy - (pos[k][1] + shy + btn / 2f);
            row.setTranslationX(tx); row.setTranslationY(ty);
            // Rows start 35 ms apart (0, 35, 70 ms) and overshoot slightly before settling.
            row.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0).translationY(0)
                    .setStartDelay(k * 35L).setDuration(220)
                    .setInterpolator(new OvershootInterpolator(1.4f)).start();
        }

        if (withDock) {
            FrameLayout.LayoutParams dockLp = new FrameLayout.LayoutParams(dw, dh);
            dockLp.leftMargin = dockX - minX;
            dockLp.topMargin = dockY - minY;
            canvas.addView(dock, dockLp);
            // aparece tras las opciones, deslizándose desde el lado de la burbuja
            dock.setAlpha(0f);
            int off = dp(16);
            // The dock slides 16dp toward its place from the bubble's side: from above when below
            // the bubble, from below otherwise, starting after the last row's delay.
            dock.setTranslationY(dockY > cy ? -off : off);
            dock.animate().alpha(1f).translationY(0)
                    .setStartDelay(items.length * 35L).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }

        // se cierra al tocar fuera del menú o sobre su fondo
        canvas.setOnTouchListener((v, ev) -> {
            // OUTSIDE arrives through FLAG_WATCH_OUTSIDE_TOUCH for touches beyond the window, but one
            // on the bubble is left to the bubble's tap; DOWN reaches this listener only when no
            // child row consumed it. Returning false leaves the event unconsumed.
            if (ev.getAction() == MotionEvent.ACTION_OUTSIDE && !onBubble(ev) || ev.getAction() == MotionEvent.ACTION_DOWN)
                closeMenu();
            return false; // no consume el toque
        });

        // la ventana ocupa exactamente la zona del abanico (y del panel)
        WindowManager.LayoutParams mlp = new WindowManager.LayoutParams(
                maxX - minX, maxY - minY, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // The window matches the bounding box, e.g. rows spanning x 400..920 give width 520,
        // placed at (minX, minY) from the top-left.
        mlp.gravity = Gravity.TOP | Gravity.START;
        mlp.x = minX; mlp.y = minY;
        // menu is set only when the window was added, so closeMenu never tries to remove a window
        // that failed to attach.
        try { wm.addView(canvas, mlp); menu = canvas; } catch (Exception e) { menu = null; }
        // Closes itself after 6 s if nothing is chosen; closeMenu cancels this timer.
        main.postDelayed(autoClose, 6000);
    }

    /** Lista completa: analizar, pausar captura, ocultar, apagar… */
    private void openList() {
        // Like the fan, the list replaces any open menu and the pill.
        closeMenu();
        removeLabel();

        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable bgd = pill(0xF7151922, dp(18));
        bgd.setStroke(dp(1), LINE);
        list.setBackground(bgd);
        list.setElevation(dp(10));

        for (String[] it : ITEMS) {
            final String action = it[0];
            boolean danger = action.equals("off");
            // en pausa, la opción de pausar pasa a ser reanudar
            String icon = (action.equals("pause") && isPaused) ? "play" : it[1];
            String name = (action.equals("pause") && isPaused) ? "Reanudar captura" : it[2];
            TextView row = new TextView(ctx);
            row.setText(name);
            row.setTextSize(15);
            row.setTextColor(danger ? 0xFFFCA5A5 : TEXT);
            row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(46));
            row.setPadding(dp(12), 0, dp(16), 0);
            // Analyze rows get an accent icon, "off" the warning tint shared with its text, and
            // the rest a muted icon.
            Icon ic = new Icon(icon, danger ? 0xFFFCA5A5 : (action.startsWith("analyze") ? ACCENT : MUTED));
            // setCompoundDrawablesRelative needs bounds set beforehand, unlike the
            // WithIntrinsicBounds variant used for the pill's dot.
            ic.setBounds(0, 0, dp(20), dp(20));
            row.setCompoundDrawablesRelative(ic, null, null, null);
            row.setCompoundDrawablePadding(dp(12));
            row.setBackground(pill(0x00000000, dp(12)));
            row.setOnClickListener(v -> { closeMenu(); listener.onMenu(action); });
            // Fixed 232dp rows give the list a constant width.
            LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(dp(232), ViewGroup.LayoutParams.WRAP_CONTENT);
            list.addView(row, lpr);
        }

        int type = overlayType();
        WindowManager.LayoutParams mlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // como el abanico: se abre hacia el lado libre de la pantalla
        boolean right = onRight();
        // Vertically the list is centred on the screen whatever lp.y is; only its side follows the
        // bubble.
        mlp.gravity = (right ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        // Same edge arithmetic as placeLabel, with an 8dp gap from the bubble.
        mlp.x = (right ? (dm.widthPixels - lp.x) : (lp.x + size)) + dp(8);

        // fuera de la lista se cierra el menú
        list.setOnTouchListener((v, ev) -> {
            // Outside touches close the list and are consumed, except on the bubble, whose tap
            // closes it; touches inside fall through to the rows.
            if (ev.getAction() == MotionEvent.ACTION_OUTSIDE && !onBubble(ev)) { closeMenu(); return true; }
            return false;
        });
        try { wm.addView(list, mlp); menu = list; } catch (Exception e) { menu = null; }
        // The longer list stays open 12 s before closing itself.
        main.postDelayed(autoClose, 12000);
    }

    /** Whether a touch's screen point falls on the bubble window. */
    private boolean onBubble(MotionEvent ev) {
        return ev.getRawX() >= lp.x && ev.getRawX() < lp.x + size
                && ev.getRawY() >= lp.y && ev.getRawY() < lp.y + size;
    }

    void closeMenu() {
        // Runs on every menu path and before any new menu opens; cancelling autoClose first keeps
        // an old timer from closing the next menu.
        main.removeCallbacks(autoClose);
        if (menu != null) { try { wm.removeView(menu); } catch (Exception ignored) {} }
        menu = null;
    }

    private void safeUpdate(View v, WindowManager.LayoutParams p) {
        // Window updates throw once a view is removed, e.g. a snap frame after hide(); such
        // failures are ignored.
        try { wm.updateViewLayout(v, p); } catch (Exception ignored) {}
    }

    private void vibrate() {
        try {
            Vibrator vb = ctx.getSystemService(Vibrator.class);
            // A short 25 ms tick, only on Android O and later; older devices get no vibration.
            if (vb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vb.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {}
    }

    // ───────────────────────── dibujo del halo ─────────────────────────

    private class RingView extends View {
        /**
         * track is the faint full circle drawn whenever the ring shows; arc carries the status
         * colour with round caps.
         */
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * progress is 0..1 of a full turn; spin is the moving segment's start angle in degrees,
         * advanced only while busy.
         */
        private float progress = 0f, spin = 0f;
        private boolean busy = false;

        RingView(Context c) {
            super(c);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(dp(4));
            track.setColor(0x66151922);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(dp(4));
            arc.setStrokeCap(Paint.Cap.ROUND);
        }

        void set(float p, int color, boolean spinning) {
            // Clamps input, e.g. 1.3 becomes 1 and -0.2 becomes 0; invalidate() schedules a redraw
            // with the new values.
            progress = Math.max(0f, Math.min(1f, p));
            arc.setColor(color);
            busy = spinning;
            invalidate();
        }

        @Override protected void onDraw(Canvas cv) {
            float pad = dp(2.5f);
            // Inset 2.5dp so the 4dp stroke, centred on the oval, stays inside the view instead of
            // being clipped at the edges.
            box.set(pad, pad, getWidth() - pad, getHeight() - pad);
            if (progress <= 0f && !busy) return;   // en reposo no se dibuja nada: solo la burbuja
            cv.drawOval(box, track);
            if (busy) {
                // Arcs start at -90 degrees, twelve o'clock, and run clockwise: progress 0.25
                // fills to three o'clock.
                cv.drawArc(box, -90f, progress * 360f, false, arc);
                // segmento extra que gira para que se note que sigue vivo
                cv.drawArc(box, spin, 40f, false, arc);
                // 9 degrees per frame, a full turn every 40 frames; postInvalidateOnAnimation
                // keeps redrawing only while busy, so set(..., false) stops the loop on the next
                // frame.
                spin = (spin + 9f) % 360f;
                postInvalidateOnAnimation();
            } else {
                cv.drawArc(box, -90f, progress * 360f, false, arc);
            }
        }
    }
}
