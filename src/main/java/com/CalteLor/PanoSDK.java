/*
 * Static facade that drives a Unity scene by turning each control call into a UnitySendMessage to
 * one fixed game object, with numbers and booleans converted to strings. The PM_ constants are
 * string names for preview modes that callers can pass to setShowMode. The texture size and the
 * SurfaceTexture go through EasyMovieTexture static methods instead of Unity messages. The class
 * also keeps one listener of each of four callback types in static fields, shared process-wide. It
 * only stores and returns these listeners, so whichever code fires them must fetch them through
 * the getters. This class enforces no call order.
 */
package com.CalteLor;

import android.graphics.SurfaceTexture;

import com.EasyMovieTexture.EasyMovieTexture;
import com.unity3d.player.UnityPlayer;

public class PanoSDK {
    /**
     * 预览模式 - Sphere
     */
    public static final String PM_SPHERE = "PM_SPHERE";
    /**
     * 预览模式 - 柱面
     */
    public static final String PM_CYLINDER = "PM_CYLINDER";
    /**
     * 预览模式 - 导航
     */
    public static final String PM_NAV = "PM_NAV";
    /**
     * 预览模式 - 导航模式 叠加模型
     */
    public static final String PM_NAVMIX = "PM_NAVMIX";
    /**
     * 预览模式 - 导航模式 球展开
     */
    public static final String PM_NAVSPHERE = "PM_NAVSPHERE";
    /**
     * 预览模式 - 广角
     */
    public static final String PM_WIDEANGLE = "PM_WIDEANGLE";
    /**
     * 预览模式 - 四分
     */
    public static final String PM_QUARTER = "PM_QUARTER";
    /**
     * 预览模式 - 一平面
     */
    public static final String PM_1PLANE = "PM_1PLANE";
    /**
     * 预览模式 - 2平面
     */
    public static final String PM_2PLANE = "PM_2PLANE";
    /**
     * 预览模式 - 无
     */
    public static final String PM_NONE = "PM_NONE";

    /**
     * Receiver of every Unity message sent below; private with no setter, so it stays "Manager".
     */
    private static String gameObjectName = "Manager";

    /**
     * Holds at most one listener; each setter call replaces the previous one, and passing null
     * leaves it null.
     */
    private static OnFrameIsReadyListener onFrameIsReadyListener;
    /**
     * 帧所需
     */
    public static OnFrameIsReadyListener getOnFrameIsReadyListener() {
        return onFrameIsReadyListener;
    }

    /**
     * 帧所需
     */
    public static void setOnFrameIsReadyListener(OnFrameIsReadyListener frameIsReadyListener) {
        onFrameIsReadyListener = frameIsReadyListener;
    }

    private static OnPictureSavedListener onPictureSavedListener;
    /**
     * 纹理保存所需
     */
    public static OnPictureSavedListener getOnPictureSavedListener() {
        return onPictureSavedListener;
    }

    /**
     * 纹理保存所需
     */
    public static void setOnPictureSavedListener(OnPictureSavedListener pictureSavedListener) {
        onPictureSavedListener = pictureSavedListener;
    }

    private static OnSDKIsReadyListener onSDKIsReadyListener;
    public static OnSDKIsReadyListener getOnSDKIsReadyListener() {
        return onSDKIsReadyListener;
    }
    public static void setOnSDKIsReadyListener(OnSDKIsReadyListener sdkIsReadyListener) {
        onSDKIsReadyListener = sdkIsReadyListener;
    }

    private static OnPreviewIsReadyListener onPreviewIsReadyListener;

    /**
     * 预览所需
     */
    public static OnPreviewIsReadyListener getOnPreviewIsReadyListener() {
        return onPreviewIsReadyListener;
    }

    /**
     * 预览所需
     */
    public static void setOnPreviewIsReadyListener(OnPreviewIsReadyListener onPreviewIsReadyListener) {
        // The parameter shadows the field, so the class-qualified name is needed to assign the
        // static field.
        PanoSDK.onPreviewIsReadyListener = onPreviewIsReadyListener;
    }

    /**
     * 预览所需，设置纹理大小
     */
    public static void setPreviewTextureSize(int width, int height)
    {
        // Delegates to EasyMovieTexture; no Unity message is sent here.
        EasyMovieTexture.SetVideoSize(width, height);
    }

    /**
     * 预览所需
     */
    public static SurfaceTexture getPreviewTexture()
    {
        return EasyMovieTexture.getSurfaceTexture();
    }

    /**
     * 开始预览
     */
    public static void startPreview() {
        // UnitySendMessage always takes a string argument, so an empty string is passed when no
        // value is needed.
        UnityPlayer.UnitySendMessage(gameObjectName, "StartPreview", "");
    }

    /**
     * 停止预览
     */
    public static void stopPreview() {
        UnityPlayer.UnitySendMessage(gameObjectName, "StopPreview", "");
    }

    /**
     * 设置球预览模式的视野角度
     */
    public static void setSphereFov(float fov) {
        // String.valueOf on a float gives Java's float text, for example 90f becomes "90.0" and
        // 0.5f becomes "0.5", so the receiver must parse that form.
        String str = String.valueOf(fov);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetSphereFov", str);
    }

    /**
     * 设置球预览模式的橡皮力度
     */
    public static void setSphereBounce(float bounce) {
        String str = String.valueOf(bounce);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetSphereBounce", str);
    }


    /**
     * 设置导航模式的窗口大小
     */
    public static void setNavWindowSize(float radius) {
        String str = String.valueOf(radius);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetNavWindowSize", str);
    }


    /**
     * 设置广角模式的橡皮力度
     */
    public static void setWideAngleBounce(float bounce) {
        String str=String.valueOf(bounce);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetWideAngleBounce", str);
    }


    /**
     * 设置广角切换移动速度
     */
    public static void setWideAngleSpeed(float speed) {
        String str=String.valueOf(speed);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetWideAngleSpeed", str);
    }


    /**
     * 设置显示模式
     */
    public static void setShowMode(String showmode) {
        // The string is forwarded unchanged, with no check against the PM_ constants.
        UnityPlayer.UnitySendMessage(gameObjectName, "SetShowMode", showmode);
    }


    /**
     * 切割图像,Sphere模式
     */
    public static void cutSphere(float degree) {
        String str=String.valueOf(degree);
        UnityPlayer.UnitySendMessage(gameObjectName, "CutSphere", str);
    }


    /**
     * 切割图像,广角模式
     */
    public static void cutWideAngle(float degree) {
        String str=String.valueOf(degree);
        UnityPlayer.UnitySendMessage(gameObjectName, "CutWideAngle", str);
    }


    /**
     * 切割图像,柱面模式
     */
    public static void cutCylinder(float degree) {
        String str=String.valueOf(degree);
        UnityPlayer.UnitySendMessage(gameObjectName, "CutCylinder", str);
    }


    /**
     * 设置屏幕方向
     */
    public static void setOrientation(int orientation) {
        // Sent as decimal text, for example 1 becomes "1".
        String str=String.valueOf(orientation);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetOrientation", str);
    }


    /**
     * 设置广角模式的宽高，以"宽,高"发送
     */
    public static void setWideAngleWH(int width, int height) {
        // Both values go in one message because UnitySendMessage carries a single string, for
        // example 1920 and 1080 become "1920,1080".
        String str=String.valueOf(width)+","+String.valueOf(height);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetWideAngleWH", str);
    }


    /**
     * 保存纹理，输入保存路径
     */
    public static void saveTexture(String path) {
        // The path is forwarded unchanged as the message argument.
        UnityPlayer.UnitySendMessage(gameObjectName, "SaveTexture", path);
    }


    /**
     * 设置广角图片漫游
     */
    public static void setWideAngleTour(boolean isOn) {
        // String.valueOf on a boolean yields exactly "true" or "false".
        String str=String.valueOf(isOn);
        UnityPlayer.UnitySendMessage(gameObjectName, "SetWideAngleTour", str);
    }
}
