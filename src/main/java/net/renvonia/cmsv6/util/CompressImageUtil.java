package net.renvonia.cmsv6.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a photo file into a smaller, upright JPEG in the cache directory. EXIF rotation is read
 * first, a bounds-only decode sets the sample size, the subsampled bitmap is rotated, and then
 * JPEG quality drops in steps until the data fits the size limit or reaches the floor.
 * readPictureDegree, rotateBitmap and deletePictureFile are public and can also be called on their
 * own.
 */
public class CompressImageUtil {

    /**
     * Decodes near 720x1280, re-encodes as JPEG under about 200 KB, and writes it to the cache
     * directory as fileName + ".png". The bytes are JPEG whatever the extension. A path that
     * cannot be decoded, or a file that cannot be written, gives null.
     */
    public static String saveBitmap(String path, String fileName) {
        //按目标尺寸采样解析路径得到Bitmap
        Bitmap bitmap = decodeSampledBitmapFromPath(path, 720, 1280);
        if (bitmap == null) {
            return null;
        }
        //创建ByteArrayOutputStream对象，准备进行质量压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        //质量压缩方法，把压缩后的数据存放到baos中,将Bitmap以JPEG格式,100%的质量压缩写入到ByteArrayOutputStream中。
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        //循环判断如果压缩后图片是否大于200kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 200) {
            //重置baos即清空
            baos.reset();
            // Quality goes 90, 80 and so on down to 20; at 10 one last encode runs and the loop
            // stops, so the output can still be over 200 KB. The test counts whole KB: 205,000
            // bytes / 1024 = 200, which passes.
            options -= 10;
            if (options < 11) {
                //把压缩后的数据存放到baos中
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                break;
            }
            //把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }


        String directoryPath =  AppConfigs.getImgPath();
        File folder = new File(directoryPath);
        // The mkdirs result is not checked; if it fails, the FileOutputStream below throws and
        // null is returned.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        //将我们处理后的bitmap图片数据写入名为filePath的文件中。
        //文件输出流对象，输出字节数据到一个文件
        FileOutputStream fos = null;
        String filePath;
        filePath = fileName  + ".png";
        File f = new File(directoryPath, filePath);
        // Deleting first means a repeated fileName replaces the earlier file.
        if (f.exists()) {
            f.delete();
        }
        try {
            //创建该文件输出流对象
            fos = new FileOutputStream(f);
            //将baos中二进制处理过的字节数据写入到输出流中
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (f.exists()) {
                f.delete();
            }
            // On a write failure the partial file is removed and no path is returned.
            return null;
        }
        return f.getAbsolutePath();
    }

    private static Bitmap
    decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        // Rotation must be read from the file, because a decoded Bitmap carries no EXIF data.
        int degree = readPictureDegree(path);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so very
        // large photos can be measured cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For example, 4000x3000 against 720x1280 gives max(round(5.56), round(2.34)) = max(6, 2)
        // = 6.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null){
            Log.e("TAG", "decodeSampledBitmapFromPath: decoded == null");
            return null;
        }

        //图片旋转
        return rotateBitmap(degree, decoded);

    }

    private static int
    calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // Even when one side is over the limit, rounding can still give 1, for example 800x1000
        // gives round(1.11) = 1 and round(0.78) = 1.
        if (width < reqWidth && height < reqHeight) {
            inSampleSize = 1;
        } else {
            inSampleSize = Math.max
                    (Math.round((float) width / (float) reqWidth),Math.round((float) height / (float) reqHeight));
        }
        return inSampleSize;
    }

    /**
     * 读取照片exif信息中的旋转角度
     *
     * @param path 照片路径
     * @return角度
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.e("TAG", "原图被旋转角度： ========== " + orientation);
            // Only the three rotation tags are mapped; normal, flipped or transposed orientations
            // give 0, and so does a file whose EXIF cannot be read.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /*
     * 旋转图片
     *
     * @param angle
     *        图片被旋转角度
     * @param bitmap
     *        图片对象
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(int angle , Bitmap bitmap) {
        Log.e("TAG", "angle===" + angle);

        //旋转图片 动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap resizedBitmap = null;
        try {
            resizedBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
        }
        if (resizedBitmap == null){
            resizedBitmap = bitmap;
        }
        // createBitmap may return the source itself, for example at angle 0, so the source is
        // recycled only when a new bitmap was made.
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * 删除图片
     */
    public static boolean deletePictureFile(String path){
        File mFile = new File(path);
        // A missing file counts as deleted and returns true.
        if (mFile.exists()){
            //文件存在才执行删除操作
            return mFile.delete();
        }
        //文件不存在的话我们就返回true，表示删除成功。
        return true;
    }

}
