/*
 * Example: smooths an image, sorts its grey levels into bins and finds the connected groups of
 * the brightest bin. Run through the README's command, or:
 *   java -cp <classpath> examples/Example.java image.png
 */
import com.zenrilin.ImageFilter.BilateralFilter;
import com.zenrilin.PixelSorting.PixelBin;
import com.zenrilin.PixelSorting.PixelSorter;
import com.zenrilin.pixelgrouping.PixelGroup;
import com.zenrilin.pixelgrouping.PixelGroupFinder;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Collection;

public class Example {
    public static void main(String[] args) {
        // Exits with status 1 when no path is given and 2 when ImageJ cannot open the file, in
        // which case IJ.openImage returns null.
        if (args.length == 0 || args[0].isEmpty()) {
            System.err.println("Usage: Example <image file>");
            System.exit(1);
        }
        ImagePlus img = IJ.openImage(args[0]);
        if (img == null) {
            System.err.println("Cannot open image: " + args[0]);
            System.exit(2);
        }

        // With scaling on, the pixel range is mapped to 0 to 255; the filter then changes ip in
        // place, so the smoothed pixels are both sorted and saved.
        ImageProcessor ip = img.getProcessor().convertToByte(true);
        new BilateralFilter(2, 20).ApplyFilter(ip);

        PixelSorter sorter = new PixelSorter(ip, 4, 64);
        sorter.SetThreshold(1);
        sorter.SortPixels();
        // brightest stays null if every bin is empty.
        PixelBin brightest = null;
        for (PixelBin bin : sorter.GetBins()) {
            System.out.printf("bin mean %.1f size %d%n", bin.GetMean(), bin.GetSize());
            // Empty bins are skipped, and the strict comparison keeps the earlier bin when two
            // bins have the same mean.
            if (bin.GetSize() > 0 && (brightest == null || bin.GetMean() > brightest.GetMean()))
                brightest = bin;
        }

        // The new processor starts all black; each pixel index in the brightest bin becomes 255,
        // giving a two-level mask for the group search.
        ByteProcessor mask = new ByteProcessor(ip.getWidth(), ip.getHeight());
        // Testing brightest in the loop condition skips the loop when no bin has pixels, so the
        // mask stays black.
        for (int i = 0; brightest != null && i < brightest.GetSize(); i++)
            mask.set(brightest.GetPxlIndexAt(i), 255);
        Collection<PixelGroup> groups = PixelGroupFinder.FindConnectedPixelsByte(mask);
        // largest stays 0 when no groups are found.
        int largest = 0;
        for (PixelGroup g : groups)
            largest = Math.max(largest, g.Count());
        System.out.printf("groups in brightest bin: %d, largest size %d%n", groups.size(), largest);

        // The last extension, a dot followed by no further dot or slash up to the end, is
        // replaced: "dir/photo.jpg" becomes "dir/photo-smoothed.png". With no extension the empty
        // match at the end appends the suffix, so "dir.v2/photo" becomes
        // "dir.v2/photo-smoothed.png".
        String out = args[0].replaceFirst("(\\.[^./\\\\]*)?$", "-smoothed.png");
        // Writes the filtered 8-bit processor, not the original image.
        new FileSaver(new ImagePlus("smoothed", ip)).saveAsPng(out);
        System.out.println("smoothed image written to " + out);
    }
}
