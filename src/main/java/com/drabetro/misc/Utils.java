package com.drabetro.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Date-time format the server sends and receives.
     */
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Callback from the picker and comment dialogs to their host. Keys: "bundle_picker_type"
     * (0 date, 1 time), "bundle_calendar" (a Calendar), "bundle_comment" (the text).
     */
    public interface OnPickerInteractionListener {
        void onPickerInteraction(Bundle bundle);
    }

    /**
     * The URL without its query string and fragment, so the same image keeps one cache key.
     */
    public static String extractBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    public static String getFormattedDateTime(Date date) {
        return new SimpleDateFormat(SERVER_DATE_TIME, Locale.US).format(date);
    }

    public static String getCurrentFormattedDateTime() {
        return getFormattedDateTime(new Date());
    }

    /**
     * Server date-time as shown to the user, e.g. "5 Mar 2016, 6:30 PM". Text that does not parse
     * is shown as it is.
     */
    public static String getDisplayDateTime(String serverDateTime) {
        Date date = parseServerDate(serverDateTime);
        if (date == null) {
            return serverDateTime == null ? "" : serverDateTime;
        }
        return new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * The server date-time as a Date; now when it does not parse.
     */
    public static Date getStandardCalendar(String serverDateTime) {
        Date date = parseServerDate(serverDateTime);
        return date != null ? date : new Date();
    }

    public static String getDayMonthFormatted(Calendar calendar) {
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Whole days from second to first (negative when first is earlier).
     */
    public static long daysBetween(Date first, Date second) {
        return TimeUnit.MILLISECONDS.toDays(first.getTime() - second.getTime());
    }

    /**
     * Records an analytics event in the log.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        GTGLogger.logInfo("event", String.format(Locale.US, "%s %s %s %d", category, action, label, value));
    }

    /**
     * Tells the user that a request failed, with the server's description when it sent one.
     */
    public static void handleError(Context context, VolleyError error) {
        if (context == null) {
            return;
        }
        String message = "Something went wrong, please try again";
        if (error instanceof GTVolleyError) {
            GTVolleyError gtError = (GTVolleyError) error;
            if (gtError.error != null && !TextUtils.isEmpty(gtError.error.description)) {
                message = gtError.error.description;
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isValidEmail(String s) {
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * True for a valid mobile number of the region (e.g. "IN").
     */
    public static boolean isValidMobile(String number, String regionCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phone = util.parse(number, regionCode);
            PhoneNumberUtil.PhoneNumberType type = util.getNumberType(phone);
            return util.isValidNumberForRegion(phone, regionCode)
                    && (type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The number in E.164 form, e.g. "+919876543210"; the input as it is when it does not parse.
     */
    public static String getFormattedPhoneNumber(String number, String regionCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, regionCode), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    public static boolean isStringAvailable(Context context, String s) {
        return s != null && s.trim().length() > 0;
    }

    public static String getFBProfilePicURL(String fbId) {
        return "https://graph.facebook.com/" + fbId + "/picture?type=large";
    }

    /**
     * Writes a JPEG copy of srcPath, no larger than reqWidth x reqHeight, to dstPath and returns
     * dstPath, or "" when the source cannot be read or the copy cannot be written. The source is
     * decoded with a power-of-two sample size; with fitExactly the result is then scaled down,
     * keeping its aspect ratio, to fit the bounds.
     */
    public static String decodeSampledBitmap(String srcPath, String dstPath, int reqWidth, int reqHeight,
                                             boolean fitExactly) {
        Bitmap bitmap = decodeSampledBitmap(srcPath, reqWidth, reqHeight);
        if (bitmap == null) {
            return "";
        }
        if (fitExactly && (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight)) {
            float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return "";
            }
            return dstPath;
        } catch (IOException e) {
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * reqWidth x reqHeight; null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The asset file as UTF-8 text; "" when it cannot be read.
     */
    public static String getStringAsset(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            GTGLogger.logInfo("asset", assetPath + " " + e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Age in whole years, e.g. "29 years", of a date of birth written M/d/yyyy (MM/dd/yyyy also
     * parses; surrounding spaces are ignored).
     */
    public static String getage(String dateOfBirth) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        format.setLenient(false);
        Calendar dob = Calendar.getInstance();
        dob.setTime(format.parse(dateOfBirth.trim()));
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age + " years";
    }

    /**
     * True while the ride's date-time has not passed; false when it does not parse.
     */
    public static boolean isEventValid(String serverDateTime) {
        Date date = parseServerDate(serverDateTime);
        return date != null && !date.before(new Date());
    }

    /**
     * Display name for a user id: the part of the e-mail before the '@'.
     */
    public static String getUserName(String userId) {
        if (userId == null) {
            return "";
        }
        int at = userId.indexOf('@');
        return at > 0 ? userId.substring(0, at) : userId;
    }

    private static Date parseServerDate(String serverDateTime) {
        if (TextUtils.isEmpty(serverDateTime)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_TIME, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(serverDateTime.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
