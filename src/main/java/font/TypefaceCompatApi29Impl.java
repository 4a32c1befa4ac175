/*
 * Reads each provider or resource font into a public Font, chains the readable ones into one
 * FontFamily.Builder through add(), and lets build() turn the family into a typeface that asks for
 * the wanted style. Fonts that fail to open or parse are skipped, so a family is built from
 * whatever could be read, and null comes only when nothing could. The style is passed to the
 * builder as a FontStyle instead of going through applyStyle.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import provider.FontFamilyLoader;
import res.FontFamilyEntry;

/**
 * API 29: fonts are built with the public Font and FontFamily builders; a family holds all its
 * files and the platform picks the one that matches the style.
 */
class TypefaceCompatApi29Impl extends TypefaceCompatApi28Impl {

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontFamilyLoader.FontInfo[] fonts, int style) {
        // Stays null until a first font is read, because FontFamily.Builder can only be created
        // with a first font.
        FontFamily.Builder family = null;
        for (FontFamilyLoader.FontInfo info : fonts) {
            try (ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(info.getUri(), "r", cancellationSignal)) {
                if (pfd == null) {
                    // A provider may give no descriptor, and that font is skipped like an
                    // unreadable one.
                    continue;
                }
                // build() throws IOException when the descriptor holds no usable font, which the
                // catch below treats as a skip.
                Font font = new Font.Builder(pfd)
                        .setWeight(info.getWeight())
                        .setSlant(info.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(info.getTtcIndex())
                        .build();
                // FontFamily.Builder.addFont throws IllegalArgumentException for a second font
                // with the same weight and slant, so such a duplicate is dropped by the catch as
                // well.
                family = add(family, font);
            } catch (IOException | RuntimeException e) {
                // a font that can't be read is left out of the family
            }
        }
        // Returns null when no font at all could be read.
        return build(family, style);
    }

    @Override
    public Typeface createFromResources(Context context, FontFamilyEntry.ResourceEntry entry,
            Resources resources, int style) {
        FontFamily.Builder family = null;
        // Uses the same skip-on-failure rule as the provider path, but reads resource files, which
        // carry no TTC index.
        for (FontFamilyEntry.FontFile file : entry.getEntries()) {
            try {
                Font font = new Font.Builder(resources, file.getResourceId())
                        .setWeight(file.getWeight())
                        .setSlant(file.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT)
                        .build();
                family = add(family, font);
            } catch (IOException | RuntimeException e) {
                // a file that can't be read is left out of the family
            }
        }
        return build(family, style);
    }

    @Override
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        try {
            // A single font becomes a one-member family, so the same build() path applies the
            // style.
            return build(add(null, new Font.Builder(resources, id).build()), style);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The first call creates the builder, and later calls add to it. For example, three readable
     * fonts give one builder holding all three.
     */
    private static FontFamily.Builder add(FontFamily.Builder family, Font font) {
        if (family == null) {
            return new FontFamily.Builder(font);
        }
        family.addFont(font);
        return family;
    }

    /**
     * A null family means no font was read, and the caller gets null.
     */
    private static Typeface build(FontFamily.Builder family, int style) {
        if (family == null) {
            return null;
        }
        // The style maps to a FontStyle, for example BOLD|ITALIC to weight 700 with an italic
        // slant, and the platform picks the family member nearest to it.
        return new Typeface.CustomFallbackBuilder(family.build())
                .setStyle(new FontStyle(
                        (style & Typeface.BOLD) == 0 ? FontStyle.FONT_WEIGHT_NORMAL
                                : FontStyle.FONT_WEIGHT_BOLD,
                        (style & Typeface.ITALIC) == 0 ? FontStyle.FONT_SLANT_UPRIGHT
                                : FontStyle.FONT_SLANT_ITALIC))
                .build();
    }
}
