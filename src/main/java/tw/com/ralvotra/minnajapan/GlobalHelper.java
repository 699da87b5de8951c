/*
 * Shows simple alert dialogs and turns lesson text with custom tags into HTML or into extracted
 * fields. The static show methods each build an AlertDialog with a single button that dismisses
 * it. The two parsing methods walk the text with a position cursor, jumping from each '<' to a
 * tag-specific handler. parsingWaveTimeText rewrites wavetime tags into playback links;
 * parsingVocContent pulls out tag contents and times. The two formulate methods wrap a page body
 * in an HTML document whose CSS comes from the shared SydWrapper plus a font-size rule; no call
 * depends on another, and the class keeps no instance state.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SydWrapper;

public class GlobalHelper {

    // singleton shared instance
    private static GlobalHelper _sharedInstance = new GlobalHelper();
    public static GlobalHelper getSharedInstance()    { return _sharedInstance; }


    /**
     * Message comes from a string resource id; with cancelable off, the back key and outside
     * touches do nothing, so only the OK button closes the dialog.
     */
    public static void showMessage(Context context, int msgID)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgID);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        builder.create().show();
    }


    /**
     * Same dialog as showMessage, but it takes literal text instead of a resource id.
     */
    public static void showMessageString(Context context, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        builder.create().show();
    }


    /**
     * The title is set only when it is non-null and non-empty; unlike the other two dialogs, this
     * one stays cancelable and uses a neutral Close button.
     */
    public static void showAlertMessage(Context context, String alertMessage, String titleText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(titleText != null && titleText.length() > 0)
            builder.setTitle(titleText);

        builder.setMessage(alertMessage);

        builder.setNeutralButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        builder.create().show();
    }


    /**
     * Returns three strings: the rewritten HTML, the first tag's begin time in ms, and the last
     * complete tag's end time in ms; null input returns null. The expected tag shape is
     * <wavetime=M:S:F-M:S:F>…</wavetime>, where F counts tenths of a second; the text between the
     * tags is replaced by a link. A non-numeric field makes Integer.valueOf throw
     * NumberFormatException out of this method.
     */
    public ArrayList<String> parsingWaveTimeText(String unicodeText)
    {
        if (unicodeText == null)
            return null;

        String leftBracket = "<";
        String rightBracket = ">";

        String tagWaveTimeBegin = "<wavetime=";
        String tagWaveTimeEnd = "</wavetime>";

        StringBuilder builderString = new StringBuilder();
        boolean bFirstWave = true;
        double firstBeginTime = 0;
        double lastEndTime = 0;


        // Scan cursor: every branch below moves it past the text it consumed, so the loop ends
        // once no '<' remains.
        int nCrrPos = 0;
        while(true )
        {
            int nTagPos = unicodeText.indexOf(leftBracket, nCrrPos);

            // keep the plain text after the last tag
            if( nTagPos < 0) {
                // No tag remains, so the rest of the input is copied as-is and the loop ends.
                builderString.append(unicodeText.substring(nCrrPos));
                break;
            }

            //
            // keep the plain text before '<'
            builderString.append(unicodeText.subSequence(nCrrPos, nTagPos));

            //
            // check the type of the following tag string
            if(unicodeText.startsWith(tagWaveTimeBegin, nTagPos))
            {
                int nNextPos;

                //
                // get values from tag waveTime string
                nCrrPos = nTagPos + tagWaveTimeBegin.length();
                nNextPos = unicodeText.indexOf(":", nCrrPos);
                // Each nested check stops parsing when a separator is missing; no link is
                // appended, and nCrrPos is left just after the last field that was read.
                if (nNextPos > 0) {
                    String szMin = unicodeText.substring(nCrrPos, nNextPos);
                    int nCrrMin = Integer.valueOf(szMin);

                    nCrrPos = nNextPos + 1;
                    nNextPos = unicodeText.indexOf(":", nCrrPos);
                    if (nNextPos > 0) {
                        String szSec = unicodeText.substring(nCrrPos, nNextPos);
                        int nCrrSec = Integer.valueOf(szSec);

                        nCrrPos = nNextPos + 1;
                        nNextPos = unicodeText.indexOf("-", nCrrPos);
                        if (nNextPos > 0) {
                            String szFrame = unicodeText.substring(nCrrPos, nNextPos);
                            int nCrrFrame = Integer.valueOf(szFrame);

                            // Example: 1:02:5 gives 1*60 + 2 + 0.1*5 = 62.5 seconds.
                            double waveTimeBegin = nCrrMin * 60.0f + nCrrSec + 0.1f * nCrrFrame;

                            // Only the first tag that gets this far sets the begin time.
                            // lastEndTime is overwritten by each complete tag, so the two results
                            // span from the first clip to the last.
                            if (bFirstWave) {
                                firstBeginTime = waveTimeBegin;
                                bFirstWave = false;
                            }

                            nCrrPos = nNextPos + 1;
                            nNextPos = unicodeText.indexOf(":", nCrrPos);
                            if (nNextPos > 0) {
                                nCrrMin = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                nCrrPos = nNextPos + 1;
                                nNextPos = unicodeText.indexOf(":", nCrrPos);
                                if (nNextPos > 0) {
                                    nCrrSec = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                    nCrrPos = nNextPos + 1;
                                    nNextPos = unicodeText.indexOf(rightBracket, nCrrPos);
                                    if (nNextPos > 0) {
                                        nCrrFrame = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                        double waveTimeEnd = nCrrMin * 60.0f + nCrrSec + 0.1f * nCrrFrame;
                                        lastEndTime = waveTimeEnd;

                                        // Moves past the '>' of the opening tag so that the search
                                        // for </wavetime> starts inside the tagged text.
                                        nCrrPos = nNextPos + rightBracket.length();

                                        //
                                        //        <a href="voctime://mebook/?12230#12520"><img src="content_bt_voice01.png" width="40pt" ></a>
                                        //
                                        String strHref = String.format("<a href=\"voctime://mebook/?%d#%d\"><img src=\"content_bt_voice01.png\" width=\"40pt\" ></a>",
                                                (int)(waveTimeBegin * 1000), (int)(waveTimeEnd * 1000));

                                        builderString.append(strHref);
                                    }
                                }
                            }
                        }
                    }
                }


                //
                // find the end tag of wavetime... </wavetime>
                nNextPos = unicodeText.indexOf(tagWaveTimeEnd, nCrrPos);
                if( nNextPos > 0)
                {
                    nCrrPos = nNextPos + tagWaveTimeEnd.length();
                }
            }
            else
            {
                //
                // keep other tag strings
                nCrrPos = nTagPos + 1;
                int nNextPos = unicodeText.indexOf(rightBracket, nTagPos);
                if( nNextPos > 0 ) {
                    nCrrPos = nNextPos + rightBracket.length();
                }
                builderString.append(unicodeText.substring(nTagPos, nCrrPos));
            }
        }


        ArrayList<String> arrayOfResult = new ArrayList<String>();
        arrayOfResult.add(builderString.toString());

        // With no wavetime tag, both times stay 0 and are returned as "0".
        String beginTime = String.format("%d", (int)(firstBeginTime * 1000) );
        String endTime = String.format("%d", (int)(lastEndTime * 1000) );
        arrayOfResult.add(beginTime);
        arrayOfResult.add(endTime);


        return arrayOfResult;
    }

    /**
     * Uses the same scan as parsingWaveTimeText but keeps no plain text. It returns [begin ms, end
     * ms, kanzi, tone, translation], and null input returns null. A tag that is missing leaves its
     * field as ""; when a tag repeats, the last occurrence wins.
     */
    public ArrayList<String> parsingVocContent(String unicodeText)
    {
        if (unicodeText == null)
            return null;

        String leftBracket = "<";
        String rightBracket = ">";

        String tagWaveTimeBegin = "<wavetime=";
        String tagWaveTimeEnd = "</wavetime>";

        String tagKanziBegin = "<kanzi>";
        String tagKanziEnd = "</kanzi>";

        String tagToneBegin = "<nos>";
        String tagToneEnd = "</nos>";

        String tagTranslationBegin = "<trl>";
        String tagTranslationEnd = "</trl>";

        boolean bFirstWave = true;
        double firstBeginTime = 0;
        double lastEndTime = 0;

        String kanzi = "";
        String tone = "";
        String translation = "";

        int nCrrPos = 0;
        while(true )
        {
            int nTagPos = unicodeText.indexOf(leftBracket, nCrrPos);

            // Text after the last tag is discarded, because only tag contents are collected.
            if( nTagPos < 0)
                break;


            //
            // check the type of the following tag string
            if(unicodeText.startsWith(tagWaveTimeBegin, nTagPos))
            {
                int nNextPos;

                //
                // get values from tag waveTime string
                nCrrPos = nTagPos + tagWaveTimeBegin.length();
                nNextPos = unicodeText.indexOf(":", nCrrPos);
                if (nNextPos > 0) {
                    String szMin = unicodeText.substring(nCrrPos, nNextPos);
                    int nCrrMin = Integer.valueOf(szMin);

                    nCrrPos = nNextPos + 1;
                    nNextPos = unicodeText.indexOf(":", nCrrPos);
                    if (nNextPos > 0) {
                        String szSec = unicodeText.substring(nCrrPos, nNextPos);
                        int nCrrSec = Integer.valueOf(szSec);

                        nCrrPos = nNextPos + 1;
                        nNextPos = unicodeText.indexOf("-", nCrrPos);
                        if (nNextPos > 0) {
                            String szFrame = unicodeText.substring(nCrrPos, nNextPos);
                            int nCrrFrame = Integer.valueOf(szFrame);

                            double waveTimeBegin = nCrrMin * 60.0f + nCrrSec + 0.1f * nCrrFrame;

                            if (bFirstWave) {
                                firstBeginTime = waveTimeBegin;
                                bFirstWave = false;
                            }

                            nCrrPos = nNextPos + 1;
                            nNextPos = unicodeText.indexOf(":", nCrrPos);
                            if (nNextPos > 0) {
                                nCrrMin = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                nCrrPos = nNextPos + 1;
                                nNextPos = unicodeText.indexOf(":", nCrrPos);
                                if (nNextPos > 0) {
                                    nCrrSec = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                    nCrrPos = nNextPos + 1;
                                    nNextPos = unicodeText.indexOf(rightBracket, nCrrPos);
                                    if (nNextPos > 0) {
                                        nCrrFrame = Integer.valueOf(unicodeText.substring(nCrrPos, nNextPos));

                                        double waveTimeEnd = nCrrMin * 60.0f + nCrrSec + 0.1f * nCrrFrame;
                                        lastEndTime = waveTimeEnd;

                                        // Same time decoding as parsingWaveTimeText, but no link
                                        // is produced; only the first begin and the last end are
                                        // kept.
                                        nCrrPos = nNextPos + rightBracket.length();
                                    }
                                }
                            }
                        }
                    }
                }

                //
                // find the end tag of wavetime... </wavetime>
                nNextPos = unicodeText.indexOf(tagWaveTimeEnd, nCrrPos);
                if( nNextPos > 0)
                {
                    nCrrPos = nNextPos + tagWaveTimeEnd.length();
                }
            }
            else if(unicodeText.startsWith(tagKanziBegin, nTagPos))
            {
                // The inner text is taken raw, including any nested markup. If </kanzi> is
                // missing, the field keeps its earlier value and scanning continues after the
                // opening tag; the nos and trl branches below behave the same way.
                nCrrPos = nTagPos + tagKanziBegin.length();
                int nNextPos = unicodeText.indexOf(tagKanziEnd, nCrrPos);
                if( nNextPos > 0)
                {
                    kanzi = unicodeText.substring(nCrrPos, nNextPos);

                    nCrrPos = nNextPos + tagKanziEnd.length();
                }
            }
            else if(unicodeText.startsWith(tagToneBegin, nTagPos))
            {
                nCrrPos = nTagPos + tagToneBegin.length();
                int nNextPos = unicodeText.indexOf(tagToneEnd, nCrrPos);
                if( nNextPos > 0)
                {
                    tone = unicodeText.substring(nCrrPos, nNextPos);

                    nCrrPos = nNextPos + tagToneEnd.length();
                }
            }
            else if(unicodeText.startsWith(tagTranslationBegin, nTagPos))
            {
                nCrrPos = nTagPos + tagTranslationBegin.length();
                int nNextPos = unicodeText.indexOf(tagTranslationEnd, nCrrPos);
                if( nNextPos > 0)
                {
                    translation = unicodeText.substring(nCrrPos, nNextPos);

                    nCrrPos = nNextPos + tagTranslationEnd.length();
                }
            }
            else
            {
                //
                // skip other tag strings
                nCrrPos++;
                int nNextPos = unicodeText.indexOf(rightBracket, nTagPos);
                if( nNextPos > 0 ) {
                    nCrrPos = nNextPos + rightBracket.length();
                }
            }
        }


        ArrayList<String> arrayOfResult = new ArrayList<String>();

        String beginTime = String.format("%d", (int)(firstBeginTime * 1000) );
        String endTime = String.format("%d", (int)(lastEndTime * 1000) );

        arrayOfResult.add(beginTime);
        arrayOfResult.add(endTime);

        arrayOfResult.add(kanzi);
        arrayOfResult.add(tone);
        arrayOfResult.add(translation);


        return arrayOfResult;
    }

    /**
     * Example: with fontSize 120 the body rule reads font-size:120%;line-height:130%; the doubled
     * %% in the format produces a literal %. cssData is passed as a format argument, so any % it
     * contains is copied unchanged. CRLF pairs are removed from both the CSS and the page.
     */
    public String formulateWebText(String pageText, int fontSize)
    {
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();

        String htmlPrefix = "<html><head>%s</head><body>";
        String htmlSuffix = "</body></html>";
        String cssStyleFmt = "<style type=\"text/css\">body{font-size:%d%%;line-height:130%%;background-color:transparent;}%s</style>";
        String cssData = sharedSydWrapper.getCssStyleData();

        cssData = cssData.replace("\r\n", "");
        String cssStyle = String.format(cssStyleFmt, fontSize, cssData);

        pageText = pageText.replace("\r\n", "");

        return String.format(htmlPrefix, cssStyle) + pageText + htmlSuffix;
    }

    /**
     * Builds the same document as formulateWebText, with extra hiding rules appended after the
     * SydWrapper CSS. Being later, these rules win over earlier rules of equal specificity under
     * the CSS cascade.
     */
    public String formulateWebTextWithOptions(String pageText, final int fontSize, boolean bShowExtension, boolean bShowChinese)
    {
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();

        StringBuilder builderString = new StringBuilder();

        String htmlPrefix = "<html><head>%s</head><body>";
        String htmlSuffix = "</body></html>";
        String cssStyleFmt = "<style type=\"text/css\">body{font-size:%d%%;line-height:130%%;background-color:transparent;}%s</style>";
        String cssData = sharedSydWrapper.getCssStyleData();

        cssData = cssData.replace("\r\n", "");


        // Hides the .box20, .vocbg and .box01 blocks inside .dialogue. When both flags are false,
        // the .box20 rule is simply added twice.
        if( !bShowExtension)
        {
            cssData += ".dialogue .box20{display:none;} .dialogue .vocbg, .dialogue .box01{display:none;}";
        }
        // Hides the .trl translation blocks and .box20 inside .dialogue.
        if( !bShowChinese)
        {
            cssData += ".dialogue .box20{display:none;} .dialogue .trl{display:none;}";
        }


        String cssStyle = String.format(cssStyleFmt, fontSize, cssData);

        pageText = pageText.replace("\r\n", "");

        builderString.append(String.format(htmlPrefix, cssStyle));
        builderString.append(pageText);
        builderString.append(htmlSuffix);

        return builderString.toString();
    }

}
