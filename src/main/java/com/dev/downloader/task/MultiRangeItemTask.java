package com.dev.downloader.task;

import com.dev.downloader.model.DownFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * Children of one URL fetched with one multi-range request (Range: bytes=a-b, c-d, ...): each
 * part of the multipart/byteranges answer goes, by its Content-Range, into the child whose range
 * starts there; an answer of one range is cut as a plain merged answer.
 */
public class MultiRangeItemTask extends ClientMergeItemTask {
    private static final Pattern CONTENT_RANGE = Pattern.compile("(?i)content-range:\\s*bytes\\s+(\\d+)-(\\d+)");

    public MultiRangeItemTask(ItemTask parent) {
        super(parent);
        StringBuilder ranges = new StringBuilder();
        for (ItemTask item : items()) {
            DownFile f = item.downFile;
            // Ranges are inclusive and comma-separated. Example: items 0–100 and 200–300 give
            // "0-99, 200-299".
            ranges.append(ranges.length() == 0 ? "" : ", ").append(f.first).append('-').append(f.last - 1);
        }
        multiRange = ranges.toString();
    }

    @Override
    protected void deliver(Response response, List<ItemTask> items) throws IOException {
        String type = response.header("Content-Type", "");
        // A plain answer is treated as one range starting at this task's first byte.
        if (!type.toLowerCase().startsWith("multipart/byteranges")) {
            super.deliver(response, items);
            return;
        }
        // The whole answer is held in memory.
        byte[] body = response.body().bytes();
        // ISO-8859-1 maps each byte to one char, so offsets in text equal offsets in body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher m = CONTENT_RANGE.matcher(text);
        while (m.find()) {
            long first = Long.parseLong(m.group(1));
            int start = text.indexOf("\r\n\r\n", m.end()) + 4;
            for (ItemTask item : items) {
                // A part is matched only by its first byte. A part that starts at no item's first
                // is dropped.
                if (item.downFile.first == first) {
                    // write throws if fewer than size bytes remain after the part header.
                    write(new ByteArrayInputStream(body, start, body.length - start), item, item.downFile.size());
                }
            }
        }
    }
}
