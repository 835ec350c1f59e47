// Stand-in for Android's PdfRenderer under Robolectric, which has no PDF engine: shadows that hand
// the work to Apache PDFBox (page count, page sizes in points, rendering into the Bitmap). They are
// registered for every run and test in src/test/resources/robolectric.properties.
package portalstub

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        document = Loader.loadPDF(stream.readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() = document.close()

    @Implementation
    protected fun finalize() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    // Sizes are in points, as Android reports them.
    @Implementation
    fun getWidth(): Int = renderer.document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = renderer.document.getPage(index).mediaBox.height.toInt()

    // Renders the page scaled to the bitmap's width (the app passes no clip nor transform).
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val scale = destination.width / renderer.document.getPage(index).mediaBox.width
        val image = PDFRenderer(renderer.document).renderImage(index, scale)
        val width = minOf(image.width, destination.width)
        val height = minOf(image.height, destination.height)
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() = Unit

    @Implementation
    protected fun finalize() = Unit
}
