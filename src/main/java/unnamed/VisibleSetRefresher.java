/*
 * Builds the set of visible track sections from a buffer of seven-float records. The first float
 * of each record, minus 1, is a section index; the indices are sorted, de-duplicated, mapped
 * through TrackData.sectionIds and passed to setVisible.
 */
package unnamed;

import java.util.Vector;

/** Refresher that updates model load state from an encoded visibility buffer */
public final class VisibleSetRefresher extends Refresher
{
    /** Read the incoming data, set model load states */
    public final void refresh(long id)
    {
        RaceWorld buffer = Audio.resources.load(id);

        int dataLength = buffer.dataLength;
        if (dataLength != 0)
        {
            // 4-byte floats, 7 per record, so 56 bytes give 2 records; an empty buffer leaves
            // visibility unchanged.
            int recordCount = (dataLength / 4) / 7;
            int[] indices = new int[recordCount];

            for (int i = 0; i < recordCount; ++i)
            {
                indices[i] = (int) (RaceScene.readFloat(buffer, (i * 7)) - 1.0f);
            }

            int prev = -1;
            int k = 0;

            RaceScene.sortInts(indices, 0, indices.length - 1);
            Vector unique = new Vector();

            for (; k < recordCount; ++k)
            {
                if (indices[k] != prev)
                {
                    unique.addElement(new Integer(indices[k]));
                    prev = indices[k];
                }
            }

            long[] visibleIds = new long[unique.size()];

            for (int n = 0; n < unique.size(); ++n)
            {
                visibleIds[n] = TrackData.sectionIds[((Integer) unique.elementAt(n)).intValue()];
            }

            Audio.resources.setVisible(visibleIds);
        }
    }
}
