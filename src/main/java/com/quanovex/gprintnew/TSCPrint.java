/*
 * Turns JSON label descriptions into TSC printer command bytes, using the Gprinter LabelCommand
 * builder. setPrinter accepts either one list of element objects or a list of such lists, and runs
 * sendLabel once per label. sendLabel walks the elements: setup elements set size, gap and
 * reference, and any element may add raw command lines, text, rendered custom text, bars, boxes,
 * barcodes, QR codes or images. It then appends PRINT, using settings read only from the first
 * element, plus optional trailing commands. writeTSC instead takes raw command text line by line,
 * rasterising BITMAP and CustomText lines and encoding all other lines through the shared
 * addStrToCommand helper.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * TSC打印机
 */
public class TSCPrint {

    /**
     * 判断打印类型
     *
     * @param object
     * @return
     */
    public static JSONArray setPrinter(JSONObject object) {
        // Stays empty when "TSC" is missing or empty, so callers get a zero-length array rather
        // than null.
        JSONArray resultsArray = new JSONArray();
        JSONArray tscArray = object.getJSONArray("TSC");
        if (tscArray == null) return resultsArray;
        if (tscArray.size() > 0) {
            // The type of the first entry decides the shape. For {"TSC":[{...},{...}]} the whole
            // array is one label and yields one vector. For {"TSC":[[...],[...]]} each inner array
            // is a label and yields its own vector.
            if (tscArray.get(0) instanceof JSONObject) {
                resultsArray.add(sendLabel(object));
            } else if (tscArray.get(0) instanceof JSONArray) {
                for (int i = 0; i < tscArray.size(); i++) {
                    // Each inner array is wrapped under the "TSC" key so that sendLabel reads it
                    // the same way as a single label. Null entries are skipped, so the result may
                    // hold fewer vectors than the outer array has entries.
                    JSONObject o = new JSONObject();
                    if (tscArray.getJSONArray(i) != null) {
                        o.put("TSC", tscArray.getJSONArray(i));
                        resultsArray.add(sendLabel(o));
                    }
                }
            }
        }
        return resultsArray;
    }

    /**
     * *指令集
     *
     * @param jsonObject
     * @return
     */
    public static Vector<Byte> sendLabel(JSONObject jsonObject) {
        // The array must hold at least one object, because the print step below reads the first
        // element without a size check.
        JSONArray tscArray = jsonObject.getJSONArray("TSC");
        LabelCommand tsc = new LabelCommand();
        for (int i = 0; i < tscArray.size(); i++) {
            // One element may carry several keys. The sections below run in fixed order (setup,
            // raw lines, text, custom text, bar, box, barcode, QR, QR image, barcode image,
            // image), so command order within an element follows this code, not the JSON key
            // order.
            JSONObject object = tscArray.getJSONObject(i);
            Integer gap = object.getInteger("gap");
            // A present "gap" marks a setup element. A gap of -1 still emits SIZE and the rest but
            // no GAP command, which leaves room for "bline" instead.
            if (gap != null) {
                int width = object.getIntValue("width");
                int height = object.getIntValue("height");
                // Missing width or height is read as 0 by getIntValue.
                tsc.addSize(width, height);
                if (gap > -1) {
                    tsc.addGap(gap);
                }
                Integer bline = object.getInteger("bline");
                if (bline != null) {
                    tsc.addBline(bline);
                }
                int density = object.getIntValue("density");
                // The density number is appended to a fixed prefix to pick the enum constant by
                // name. valueOf throws IllegalArgumentException when no constant has the built
                // name.
                if (density > 0) {
                    tsc.addDensity(LabelCommand.DENSITY.valueOf("DNESITY" + density));
                }
                int offset = object.getIntValue("offset");
                if (offset > 0) {
                    tsc.addOffset(offset);
                }
                // 0 or missing selects FORWARD and NORMAL. Any other value selects BACKWARD or
                // MIRROR.
                tsc.addDirection(object.getIntValue("direction") == 0 ? LabelCommand.DIRECTION.FORWARD : LabelCommand.DIRECTION.BACKWARD,
                        object.getIntValue("mirror") == 0 ? LabelCommand.MIRROR.NORMAL : LabelCommand.MIRROR.MIRROR);
                int x = object.getIntValue("x");
                int y = object.getIntValue("y");
                tsc.addReference(x, y);
                boolean disableCLS = object.getBooleanValue("disableCLS");
                // CLS clears the image buffer. Setting disableCLS to true keeps whatever the
                // buffer already holds.
                if (!disableCLS) {
                    tsc.addCls();
                }
            }
            /**
             * 写指令
             */
            String addCmdLine = object.getString("addCmdLine");
            if (!TextUtils.isEmpty(addCmdLine)) {
                String charsetName = object.getString("charsetName");
                // Multi-line raw commands are split on "\n", and each piece gets its own "\r\n"
                // terminator. For example, "SET TEAR ON\nSET CUTTER OFF" becomes two command
                // lines, encoded with this element's charsetName (GB18030 when absent).
                if (addCmdLine.indexOf("\n") > 0) {
                    String[] cmdLine = addCmdLine.split("\n");
                    for (int j = 0; j < cmdLine.length; j++) {
                        addStrToCommand(cmdLine[j] + "\r\n", tsc, charsetName);
                    }
                } else {
                    addStrToCommand(addCmdLine + "\r\n", tsc, charsetName);
                }

            }
            /**
             * 写文本
             */
            String text = object.getString("text");
            if (!TextUtils.isEmpty(text)) {
                int rotation = object.getIntValue("rotation");
                // Missing or unsupported rotation and scale values fall back to 0 degrees and
                // factor 1 through the helpers below.
                LabelCommand.ROTATION rotation1 = Rotation(rotation);//旋转
                int xscal = object.getIntValue("xscal");
                LabelCommand.FONTMUL xscal1 = Scal(xscal);//x倍数
                int yscal = object.getIntValue("yscal");
                LabelCommand.FONTMUL yscal1 = Scal(yscal);//y倍数
                String charsetName = object.getString("charsetName");
                // With a charset, addUnicodeText encodes the text in that charset. Otherwise
                // addText is used. Both use the SIMPLIFIED_24_CHINESE font.
                if (!TextUtils.isEmpty(charsetName)) {//字符串编码
                    tsc.addUnicodeText(object.getIntValue("x"), object.getIntValue("y"),
                            LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, rotation1, xscal1, yscal1, text, charsetName);
                } else {
                    tsc.addText(object.getIntValue("x"), object.getIntValue("y"),
                            LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, rotation1, xscal1, yscal1, text);
                }
            }
            /**
             * 写网页文本 黑体
             */
            String customText = object.getString("customText");//xml字符串
            if (!TextUtils.isEmpty(customText)) {
                float fontSize = object.getFloatValue("fontSize");
                String fontPath = object.getString("fontPath");
                boolean strikeline = object.getBooleanValue("strikeline");//删除线
                boolean ubderline = object.getBooleanValue("ubderline");//下划线
                boolean bole = object.getBooleanValue("bole");//粗体

                // The XML text is rasterised by Utils.getXmlBitmap, which needs the application
                // context from WXEnvironment. It is drawn at its own pixel width, and the bitmap
                // is recycled once drawImage has taken it.
                Bitmap ximg = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), customText, fontSize, fontPath, strikeline, ubderline, bole);
                if (ximg != null) {
                    float f = object.getFloatValue("rotation");
                    // Only a positive angle triggers rotation. Zero, missing or negative values
                    // leave the bitmap as rendered.
                    if (f > 0) {
                        ximg = Utils.setRotationBitmap(ximg, f);
                    }
                    tsc.drawImage(object.getIntValue("x"), object.getIntValue("y"), ximg.getWidth(), ximg);
                    ximg.recycle();
                }
            }
            /**
             * 画线
             */
            JSONObject addBar = object.getJSONObject("addBar");
            if (addBar != null) {
                // Emits a filled rectangle of the given width and height, with its top-left corner
                // at x,y.
                tsc.addBar(addBar.getIntValue("x"), addBar.getIntValue("y"), addBar.getIntValue("width"), addBar.getIntValue("height"));
            }
            /**
             * 画边框
             */
            JSONObject addBox = object.getJSONObject("addBox");
            if (addBox != null) {
                // Emits a box outline from corner x,y to corner xend,yend, with lines of the given
                // thickness.
                tsc.addBox(addBox.getIntValue("x"), addBox.getIntValue("y"),
                        addBox.getIntValue("xend"), addBox.getIntValue("yend"), addBox.getIntValue("thickness"));
            }
            /**
             * 写一维码
             */
            String barcode = object.getString("barcode");//一维码内容
            if (!TextUtils.isEmpty(barcode)) {
                String type = object.getString("type");
                // An absent type means CODE128, and so does an unrecognised name. Matching is
                // case-sensitive, and "ITF" selects ITF25.
                if (type == null) type = "CODE128";
                LabelCommand.BARCODETYPE type1 = LabelCommand.BARCODETYPE.CODE128;
                if (type.equals("CODE93")) {
                    type1 = LabelCommand.BARCODETYPE.CODE93;
                }
                if (type.equals("CODE39")) {
                    type1 = LabelCommand.BARCODETYPE.CODE39;
                }
                if (type.equals("UPCA")) {
                    type1 = LabelCommand.BARCODETYPE.UPCA;
                }
                if (type.equals("UPCE")) {
                    type1 = LabelCommand.BARCODETYPE.UPCE;
                }
                if (type.equals("EAN13")) {
                    type1 = LabelCommand.BARCODETYPE.EAN13;
                }
                if (type.equals("EAN8")) {
                    type1 = LabelCommand.BARCODETYPE.EAN8;
                }
                if (type.equals("ITF")) {
                    type1 = LabelCommand.BARCODETYPE.ITF25;
                }
                if (type.equals("CODABAR")) {
                    type1 = LabelCommand.BARCODETYPE.CODABAR;
                }
                LabelCommand.READABEL readabel = LabelCommand.READABEL.DISABLE;//是否可读
                boolean readable = object.getBooleanValue("readable");
                // Only an explicit true adds the human-readable line under the bars.
                if (readable) readabel = LabelCommand.READABEL.EANBEL;
                // Zero or missing narrow and wide module widths default to 2. For example, narrow
                // absent with width 3 sends narrow 2 and wide 3.
                tsc.add1DBarcode(object.getIntValue("x"), object.getIntValue("y"),
                        type1, object.getIntValue("height"),
                        readabel, Rotation(object.getIntValue("rotation")),
                        (object.getIntValue("narrow") == 0 ? 2 : object.getIntValue("narrow")),
                        (object.getIntValue("width") == 0 ? 2 : object.getIntValue("width")),
                        barcode);// 条形码x,y坐标，条形码类型可选UPCA, UPCE, CODE39, CODE128, EAN13, EAN8, ITF，条形码高度，是否可读，旋转角度，条形码窄体宽度，条形码宽带，条形码内容
            }
            /**
             * 写二维码
             */
            String qrcode = object.getString("qrcode");//二维码内容
            if (!TextUtils.isEmpty(qrcode)) {//二维码容错级别 TSC对应4级(LEVEL_L,容错级为7%)(LEVEL_M,容错级为15%)
                // (LEVEL_Q,容错级为20%)(LEVEL_H,容错级为30%)
                // 二维码模块大小
                LabelCommand.EEC eeclevel = LabelCommand.EEC.LEVEL_L;
                String level = object.getString("level");
                String charsetName = object.getString("charsetName");
                // The level is matched case-insensitively. Anything other than L, M, Q or H keeps
                // LEVEL_L.
                if (!TextUtils.isEmpty(level)) {
                    switch (level.toUpperCase()) {
                        case "L":
                            eeclevel = LabelCommand.EEC.LEVEL_L;
                            break;
                        case "M":
                            eeclevel = LabelCommand.EEC.LEVEL_M;
                            break;
                        case "Q":
                            eeclevel = LabelCommand.EEC.LEVEL_Q;
                            break;
                        case "H":
                            eeclevel = LabelCommand.EEC.LEVEL_H;
                            break;
                    }
                }
                String encodeString = "UTF-8";
                if (!TextUtils.isEmpty(charsetName)) {
                    encodeString = charsetName;
                }
                // Here "width" is the QR module (cell) size, not a pixel width. The code goes out
                // as a raw QRCODE line encoded in UTF-8 unless charsetName is set, which differs
                // from the GB18030 default of plain raw lines.
                addQRCode(object.getIntValue("x"), object.getIntValue("y"),
                        eeclevel, object.getIntValue("width"),
                        Rotation(object.getIntValue("rotation")), qrcode, tsc, encodeString);
            }
            /**
             * 写二维码图片
             */
            String qrcodeImage = object.getString("qrcodeImage");
            if (!TextUtils.isEmpty(qrcodeImage)) {
                // Options for Utils.textToQrcodeBitmap. The same "width" value is also passed to
                // drawImage when the rendered QR bitmap is placed.
                JSONObject options = new JSONObject();
                options.put("width", object.getIntValue("width"));
                options.put("level", object.getString("level"));
                options.put("text", qrcodeImage);
                options.put("margin", object.getIntValue("margin"));
                options.put("type", "qrcode");
                Bitmap qrbitmap = Utils.textToQrcodeBitmap(options);
                float f = object.getFloatValue("rotation");
                if (f > 0) {
                    qrbitmap = Utils.setRotationBitmap(qrbitmap, f);
                }
                if (qrbitmap != null) {
                    tsc.drawImage(object.getIntValue("x"), object.getIntValue("y"), object.getIntValue("width"), qrbitmap);
                    qrbitmap.recycle();
                }
            }
            /**
             * 写条形码图片
             */
            String barcodeImage = object.getString("barcodeImage");
            if (!TextUtils.isEmpty(barcodeImage)) {
                JSONObject options = new JSONObject();
                options.put("width", object.getIntValue("width"));
                options.put("height", object.getIntValue("height"));
                options.put("level", object.getString("level"));
                options.put("text", barcodeImage);
                options.put("margin", object.getIntValue("margin"));
                options.put("type", "barcode");
                options.put("barcodeType", object.getString("barcodeType"));
                options.put("isShowText", object.getBooleanValue("isShowText"));
                options.put("setTextAlign", object.getString("setTextAlign"));
                // A text size of 0 or missing becomes 22, and a top offset of 0 or missing becomes
                // 5, before the barcode bitmap is rendered.
                options.put("setTextSize", object.getIntValue("setTextSize") == 0 ? 22 : object.getIntValue("setTextSize"));
                options.put("setTextTop", object.getIntValue("setTextTop") == 0 ? 5 : object.getIntValue("setTextTop"));
                Bitmap barcodeBitmap = Utils.textToQrcodeBitmap(options);
                float f = object.getFloatValue("rotation");
                if (f > 0) {
                    barcodeBitmap = Utils.setRotationBitmap(barcodeBitmap, f);
                }
                if (barcodeBitmap != null) {
                    tsc.drawImage(object.getIntValue("x"), object.getIntValue("y"), object.getIntValue("width"), barcodeBitmap);
                    barcodeBitmap.recycle();
                }
            }
            /**
             * 写图片
             */
            String image = object.getString("image");
            if (!TextUtils.isEmpty(image)) {
                // The image reference is loaded by ESCPrint.getbitmap. Its file extension then
                // decides between the JPG and the generic draw call.
                Bitmap Bmp = ESCPrint.getbitmap(image);
                if (Bmp != null) {
                    float f = object.getFloatValue("rotation");
                    if (f > 0) {
                        Bmp = Utils.setRotationBitmap(Bmp, f);
                    }
                    // The text after the last dot is taken in lower case. For example, "logo.JPEG"
                    // gives "jpeg" and uses drawJPGImage. A name without a dot is compared whole
                    // and falls to drawImage.
                    String fileType = image.substring(image.lastIndexOf(".") + 1).toLowerCase();
                    if (fileType.equals("jpg") || fileType.equals("jpeg")) {
                        tsc.drawJPGImage(object.getIntValue("x"), object.getIntValue("y"),
                                object.getIntValue("width"), Bmp);
                    } else {
                        tsc.drawImage(object.getIntValue("x"), object.getIntValue("y"),
                                object.getIntValue("width"), Bmp);
                    }
                    Bmp.recycle();
                }
            }
        }
        // PRINT settings and trailing commands are read from the first element only. Later
        // elements cannot change them.
        JSONObject object = tscArray.getJSONObject(0);

        /**
         * 打印
         */
        if (object.getInteger("gap") != null) {
            tsc.addPrint(object.getIntValue("page"));
        } else {
            tsc.addPrint(1);
        }
        String printAfterCdm = object.getString("printAfterCdm");
        String charsetName = object.getString("charsetName");
        if (!TextUtils.isEmpty(printAfterCdm)) {
            // Trailing commands follow PRINT. In multi-line input, pieces of length 0 or 1 are
            // dropped, which discards blank lines and lone "\r" left by splitting "\r\n" text.
            if (printAfterCdm.indexOf("\n") > 0) {
                String[] cmdLine = printAfterCdm.split("\n");
                for (int j = 0; j < cmdLine.length; j++) {
                    if (cmdLine[j].length() > 1) {
                        addStrToCommand(cmdLine[j] + "\r\n", tsc, charsetName);
                    }
                }
            } else {
                addStrToCommand(printAfterCdm + "\r\n", tsc, charsetName);
            }
        }
        // Returns every byte appended to this LabelCommand, in the order the steps above added
        // them.
        return tsc.getCommand();
    }

    /**
     * 添加字符串
     *
     * @param str
     * @param tsc
     * @param charsetName
     */
    private static void addStrToCommand(String str, LabelCommand tsc, String charsetName) {
        if (str.equals("")) return;
        byte[] bs = null;
        try {
            // Raw strings default to GB18030 when no charset is given. The name is upper-cased
            // before lookup.
            if (TextUtils.isEmpty(charsetName)) charsetName = "GB18030";
            bs = str.getBytes(charsetName.toUpperCase());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded bytes are appended as they are, with no further framing by LabelCommand.
        tsc.addUserCommand(bs);
    }

    /**
     * @param x           x轴坐标
     * @param y           y轴坐标
     * @param level       二维码容错级别 TSC对应4级(LEVEL_L,容错级为7%)(LEVEL_M,容错级为15%)
     *                    (LEVEL_Q,容错级为20%)(LEVEL_H,容错级为30%)
     * @param cellwith    二维码模块大小 取值范围[1,10]
     * @param rotation    二维码旋转角度
     * @param code        二维码内容
     * @param tsc         指令类
     * @param charsetName 字符串编码
     */
    private static void addQRCode(int x, int y, LabelCommand.EEC level,
                                  int cellwith, LabelCommand.ROTATION rotation, String code,
                                  LabelCommand tsc, String charsetName) {
        // Builds the raw QRCODE line from x, y, error level, cell width, the fixed "A" mode,
        // rotation and the quoted content. For example, x 10, y 20, cell 5 and content abc give
        // QRCODE 10,20,<level>,5,A,<rotation>,"abc" followed by CRLF.
        String str = "QRCODE " + x + "," + y + "," + level.getValue() + ","
                + cellwith + ",A," + rotation.getValue() + ",\"" + code
                + "\"" + "\r\n";
        addStrToCommand(str, tsc, charsetName);
    }

    /**
     * @param rotation 旋转
     * @return
     */
    private static LabelCommand.ROTATION Rotation(Integer rotation) {
        // Only exact multiples listed here rotate the output. For example, 45 or 360 both map to
        // ROTATION_0.
        if (rotation == 90) {
            return LabelCommand.ROTATION.ROTATION_90;
        } else if (rotation == 180) {
            return LabelCommand.ROTATION.ROTATION_180;
        } else if (rotation == 270) {
            return LabelCommand.ROTATION.ROTATION_270;
        } else {
            return LabelCommand.ROTATION.ROTATION_0;
        }
    }

    /**
     * Factors 2 to 10 map one-to-one. 0 (a missing key) and any other value give MUL_1.
     */
    private static LabelCommand.FONTMUL Scal(Integer scal) {
        if (scal == 2) {
            return LabelCommand.FONTMUL.MUL_2;
        } else if (scal == 3) {
            return LabelCommand.FONTMUL.MUL_3;
        } else if (scal == 4) {
            return LabelCommand.FONTMUL.MUL_4;
        } else if (scal == 5) {
            return LabelCommand.FONTMUL.MUL_5;
        } else if (scal == 6) {
            return LabelCommand.FONTMUL.MUL_6;
        } else if (scal == 7) {
            return LabelCommand.FONTMUL.MUL_7;
        } else if (scal == 8) {
            return LabelCommand.FONTMUL.MUL_8;
        } else if (scal == 9) {
            return LabelCommand.FONTMUL.MUL_9;
        } else if (scal == 10) {
            return LabelCommand.FONTMUL.MUL_10;
        } else {
            return LabelCommand.FONTMUL.MUL_1;
        }
    }

    /**
     * 按行写入TSC指令文本
     *
     * @param text
     * @param charsetName
     * @return
     */
    public static Vector<Byte> writeTSC(String text, String charsetName) {
        // Each "\n" line is one command. Lines containing BITMAP or CustomText anywhere are
        // rasterised, and every other line passes through as text.
        String[] commands = text.split("\n");
        LabelCommand tsc = new LabelCommand();
        for (int i = 0; i < commands.length; i++) {
            String command = commands[i];//取命令集
            if (command.indexOf("BITMAP") > -1) {
                // Expected form is "BITMAP x,y,width,path". Spaces are stripped from every field,
                // including the path, and extra fields are ignored. For example, "BITMAP 10, 20,
                // 300, /sdcard/a.png" gives x 10, y 20, width 300 and path "/sdcard/a.png". A
                // non-numeric number field throws NumberFormatException.
                String[] img = command.split(",");//图片参数
                String path = "";
                int x = 0, y = 0, w = 0;
                for (int j = 0; j < img.length; j++) {
                    String s = img[j].replace("BITMAP", "").replace(" ", "").trim();
                    if (j == 0) {
                        x = Integer.parseInt(s);//x坐标
                    } else if (j == 1) {
                        y = Integer.parseInt(s);//y坐标
                    } else if (j == 2) {
                        w = Integer.parseInt(s);//图片宽
                    } else if (j == 3) {
                        path = s;
                    }
                }
                // A line without a path produces no output at all.
                if (!TextUtils.isEmpty(path)) {
                    Bitmap Bmp = ESCPrint.getbitmap(path);
                    if (Bmp != null) {
                        String fileType = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                        if (fileType.equals("jpg") || fileType.equals("jpeg")) {
                            tsc.drawJPGImage(x, y, w, Bmp);
                        } else {
                            tsc.drawImage(x, y, w, Bmp);
                        }
                        Bmp.recycle();
                    }
                }
            } else if (command.indexOf("CustomText") > -1) {
                // Expected form is "CustomText fontSize,x,y,font,xml". The xml field is taken only
                // up to the next comma and loses its spaces, because the split and the stripping
                // apply to it too.
                String[] texts = command.split(",");//文本参数
                String xml = "";
                String font = "";
                int fontSize = 0, x = 0, y = 0;
                for (int j = 0; j < texts.length; j++) {
                    String s = texts[j].replace("CustomText", "").replace(" ", "").trim();
                    if (j == 0) {
                        fontSize = Integer.parseInt(s);
                    } else if (j == 1) {
                        x = Integer.parseInt(s);
                    } else if (j == 2) {
                        y = Integer.parseInt(s);
                    } else if (j == 3) {
                        font = s;
                    } else if (j == 4) {
                        xml = s;
                    }
                }
                // Rendering happens only when a font is given, and always without strikethrough,
                // underline or bold.
                if (!TextUtils.isEmpty(font)) {
                    Bitmap ximg = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), xml, fontSize, font, false, false, false);
                    if (ximg != null) {
                        tsc.drawImage(x, y, ximg.getWidth(), ximg);
                        ximg.recycle();
                    }
                }
            } else {
                // All other lines, blank ones included, get a space and CRLF appended and are
                // encoded with charsetName, or GB18030 when it is empty.
                addStrToCommand(command + " " + "\r\n", tsc, charsetName);
            }
        }
        return tsc.getCommand();
    }
}
