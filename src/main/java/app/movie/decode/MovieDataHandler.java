package app.movie.decode;

import android.media.MediaFormat;

import buffer.ByteBufferChain;
import buffer.Result;
import buffer.Results;

import com.five_corp.ad.internal.handler.b_2;
import com.five_corp.ad.internal.movie.partialcache.h_2;
import com.five_corp.ad.internal.movie.partialcache.k_2;
import com.five_corp.ad.internal.movie.partialcache.l_2;

import common.ErrorCode;
import common.ErrorInfo;
import common.Ordinals;

import logging.Logger;

import tasks.StorageTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Handles one chunk of loaded movie bytes for a load unit. It appends the chunk to the unit's
 * buffer, parses box headers until the movie header is read, and builds the decoder formats. From
 * then on it moves every fully buffered sample into the shared video and audio queues.
 */
public final class MovieDataHandler implements b_2 {
    public final l_2 loader;
    public final com.five_corp.ad.internal.movie.partialcache.d_2 cache;
    public final int size; //データ長
    public final int offsetInData;//デコード済み配列からの相対的な先頭index
    public final int offsetInFile;//load全体からの相対的な先頭index
    public final byte[] data;//配列

    public MovieDataHandler(
            l_2 loader,
            com.five_corp.ad.internal.movie.partialcache.d_2 cache,
            int size,
            int offsetInData,
            int offsetInFile,
            byte[] data) {
        this.loader = loader;
        this.cache = cache;
        this.size = size;
        this.offsetInData = offsetInData;
        this.offsetInFile = offsetInFile;
        this.data = data;
    }

    /**
     * Chunks are ignored for a unit in state 3 or for a unit now bound to a different cache. A
     * non-positive size is reported as an error before anything is appended.
     */
    @Override
    public final void a(Object msg) {
        final LoadUnit loadUnit = (LoadUnit) msg;

        if (loadUnit.state == 3 || loadUnit.cache != this.cache) {
            return;
        }

        if (this.size <= 0) {
            this.loader.b(loadUnit,
                    new ErrorInfo(
                            ErrorCode.ON_LOAD_NEW_DATA_NON_POSITIVE_SIZE,
                            String.format(
                                    "onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d",
                                    this.offsetInData,
                                    this.size,
                                    this.offsetInFile),
                            null,
                            null));
        } else {
            // 取得バイト配列をバッファ末尾に追加
            final ByteBufferChain chain = loadUnit.buffer;
            final int limit = chain.limit;
            final Result appendResult;
            // The chain only accepts bytes that continue exactly where it ends: limit is the file
            // offset just past the last appended byte, so a chunk starting at any other file
            // offset is rejected instead of leaving a gap or an overlap.
            if (this.offsetInFile != limit) {
                appendResult = Results.failure(
                        new ErrorInfo(
                                ErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY,
                                String.format(
                                        "mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                                        chain.position,
                                        chain.limit,
                                        this.offsetInData,
                                        this.size,
                                        this.offsetInFile),
                                null,
                                null));
            } else if (this.size <= 0) {
                appendResult = Results.failure(
                        new ErrorInfo(
                                ErrorCode.BYTE_BUFFER_CHAIN_APPEND_NON_POSITIVE_SIZE,
                                String.format(
                                        "mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                                        chain.position,
                                        chain.limit,
                                        this.offsetInData,
                                        this.size,
                                        this.offsetInFile),
                                null,
                                null));
            } else {
                // Each chunk remembers its file start so reads can map file offsets back into
                // data; for example, with limit 4096 and size 1024, this chunk covers file bytes
                // 4096 to 5119 and the new limit becomes 5120.
                chain.chunks.addLast(new ByteBufferChain.Chunk(this.offsetInData, this.size, limit, this.data));
                chain.limit += this.size;
                appendResult = Results.success();
            }

            if (!appendResult.ok) {
                this.loader.b(loadUnit, appendResult.error);
                return;
            }

            // In state 1 the header is still being parsed; each append continues the parse from
            // where the previous call stopped.
            if (loadUnit.state == 1) {

                final l_2 movieLoader = this.loader;
                movieLoader.getClass();

                final k_2 movie = loadUnit.movie;
                final ByteBufferChain source = loadUnit.buffer;
                boolean ready = true;
                if (!movie.k) {
                    if (movie.b == null) {
                        final Logger logger = movie.a;
                        movie.b = new h_2.B_2(source, logger);
                    }
                    final h_2.B_2 boxReader = movie.b;
                    if (boxReader.c == null) {
                        // moovボックスを読み終えるまでボックスヘッダーを読み進める
                        while (true) {
                            final int step = Ordinals.ordinalOf(boxReader.b);
                            if (step == 0) {
                                boxReader.g = 0L;
                                final ByteBufferChain input = boxReader.a;
                                // Every header step checks for enough buffered bytes before
                                // reading and breaks without consuming anything, so the reader
                                // keeps its step in boxReader and resumes at the same field after
                                // the next append.
                                if (input.limit < input.position + 4) {
                                    break;
                                }
                                final int rawSize = input.readInt();
                                final HashMap boxClasses = h_2.a;
                                // 32bit符号なしのボックスサイズ
                                long boxSize = rawSize;
                                // The box size is an unsigned 32-bit field, so a negative int gets
                                // 2^32 added; for example, -1 becomes 4294967295.
                                if (rawSize < 0) {
                                    boxSize += 4294967296L;
                                }
                                boxReader.d = boxSize;
                                boxReader.b = 2;
                                // g counts the header bytes consumed for the current box: 4 for
                                // the size, 4 for the type, 8 more for a 64-bit size and 16 more
                                // for an extended type, so a plain header is 8 and a uuid header
                                // with a 64-bit size is 32.
                                boxReader.g += 4L;
                            } else if (step == 1) {
                                final ByteBufferChain input = boxReader.a;
                                if (input.limit < input.position + 4) {
                                    break;
                                }
                                input.readFully(boxReader.e);
                                boxReader.b = 3;
                                boxReader.g += 4L;
                            } else if (step == 2) {
                                final long boxSize = boxReader.d;
                                if (boxSize == 0L) {
                                    boxReader.b = 4;
                                    break;
                                }
                                // A size of 1 means the real size follows as a 64-bit field, and
                                // that field counts toward the header length in g.
                                if (boxSize == 1L) {
                                    // 64bitの拡張サイズ
                                    final ByteBufferChain input = boxReader.a;
                                    if (input.limit < input.position + 8) {
                                        break;
                                    }
                                    boxReader.d = input.readLong();
                                    boxReader.b = 4;
                                    boxReader.g += 8L;
                                } else {
                                    boxReader.b = 4;
                                }
                            } else if (step == 3) {
                                // Only boxes whose type equals h_2.u_2.e carry the extended type;
                                // the header count grows by 16 for it.
                                if (Arrays.equals(boxReader.e, h_2.u_2.e)) {
                                    final ByteBufferChain input = boxReader.a;
                                    final int inputLimit = input.limit;
                                    final int inputPosition = input.position;
                                    final byte[] extendedType = boxReader.f;
                                    if (inputLimit < inputPosition + extendedType.length) {
                                        break;
                                    }
                                    input.readFully(extendedType);
                                    boxReader.b = 5;
                                    boxReader.g += 16L;
                                } else {
                                    boxReader.b = 5;
                                }
                            } else if (step == 4) {
                                // ボックスサイズはヘッダー長以上でなければならない
                                if (boxReader.d < boxReader.g) {
                                    break;
                                }
                                // position now sits just after the header, so the box ends at
                                // position plus size minus header length; for example, position
                                // 40, size 100 and an 8-byte header give an end of 132.
                                final long boxEndLong = boxReader.a.position + boxReader.d - boxReader.g;
                                // Chain offsets are int, so a box ending beyond Integer.MAX_VALUE
                                // stops the loop.
                                if (boxEndLong > Integer.MAX_VALUE) {
                                    break;
                                }
                                final int boxEnd = (int) boxEndLong;
                                final byte[] uuidType = h_2.u_2.e;
                                // The box whose type is registered for y_2 is parsed only once it
                                // is fully buffered. A successful parse stores it in c and ends
                                // the loop. A parse exception also ends the loop, with c still
                                // null, and is reported to the loader, which stops the unit.
                                if (Arrays.equals(boxReader.e, (byte[]) h_2.a.get(h_2.y_2.class))) {
                                    final ByteBufferChain input = boxReader.a;
                                    if (input.limit < boxEnd) {
                                        break;
                                    }
                                    try {
                                        boxReader.c = (h_2.y_2) h_2.a(input,
                                                boxReader.d, boxReader.e, boxReader.f, (int) boxReader.g, boxReader.h);
                                        break;
                                    } catch (h_2.r0_2 ex) {
                                        final Logger logger = boxReader.h;
                                        final HashMap boxClasses = h_2.a;
                                        ex.getMessage();
                                        logger.getClass();
                                        this.loader.b(loadUnit, new ErrorInfo(ErrorCode.MOVIE_HEADER_PARSE_FAILURE, ex.getMessage(), ex, null));
                                        break;
                                    }
                                }
                                // moov以外のボックスは読み飛ばす
                                final ByteBufferChain input = boxReader.a;
                                // Skipped boxes must also be fully buffered before the reader
                                // moves past them, so a large box before the wanted one delays
                                // header parsing until all of its bytes arrive.
                                if (input.limit < boxEnd) {
                                    break;
                                }
                                input.seek(boxEnd);
                                // After skipping, the reader goes back to reading the size of the
                                // next box.
                                boxReader.b = 1;
                            }
                        }
                    }
                    if (!movie.k) {
                        final h_2.y_2 moov = movie.b.c;
                        if (moov != null) {
                            movie.c = moov;
                            boolean tracksParsed;
                            parse:
                            {
                                if (moov != null) {
                                    final h_2.Q_2 header = (h_2.Q_2) k_2.a(moov, h_2.Q_2.class);
                                    if (header != null) {
                                        // Duration in milliseconds is i scaled by 1000 and divided
                                        // by the timescale h; for example, i 18000 with h 600
                                        // gives 30000 ms. The result is cast to int.
                                        movie.durationMs = (int) (header.i * 1000L / header.h);
                                        final h_2.u_2 container = movie.c;
                                        final ArrayList list = new ArrayList<>();
                                        final Iterator children = container.c.iterator();
                                        while (children.hasNext()) {
                                            final Class<h_2.t_2> trackClass = h_2.t_2.class;
                                            final h_2.u_2 child = (h_2.u_2) children.next();
                                            if (trackClass.isInstance(child)) {
                                                list.add(child);
                                            }
                                        }
                                        final Iterator tracks = list.iterator();
                                        while (true) {
                                            if (!tracks.hasNext()) {
                                                tracksParsed = true;
                                                break parse;
                                            }
                                            final h_2.j_2 track = (h_2.j_2) k_2.a((h_2.t_2) tracks.next(),
                                                    h_2.j_2.class);
                                            if (track == null) {
                                                break;
                                            }
                                            final h_2.p mediaHeader = (h_2.p) k_2.a(track, h_2.p.class);
                                            final h_2.o0_2 handler = (h_2.o0_2) k_2.a(track, h_2.o0_2.class);
                                            if (handler == null) {
                                                break;
                                            }
                                            // 映像トラック
                                            if (Arrays.equals(handler.h, "vide".getBytes())) {
                                                final h_2.s_2 mediaInfo = (h_2.s_2) k_2.a(track, h_2.s_2.class);
                                                if (mediaInfo == null) {
                                                    break;
                                                }
                                                final h_2.l0_2 sampleTable = (h_2.l0_2) k_2.a(mediaInfo, h_2.l0_2.class);
                                                if (mediaHeader == null) {
                                                    break;
                                                }
                                                final long timescale = mediaHeader.h;
                                                final Logger logger = movie.a;
                                                // The sample table is stored before the remaining
                                                // boxes are checked; if a later check fails, the
                                                // whole parse throws anyway.
                                                movie.i = new k_2.a_2(timescale, sampleTable, logger);
                                                final h_2.e0_2 sampleDescription = (h_2.e0_2) k_2.a(sampleTable, h_2.e0_2.class);
                                                if (sampleDescription == null) {
                                                    break;
                                                }
                                                final h_2.U_2 visualEntry = (h_2.l_2) k_2.a(sampleDescription, h_2.l_2.class);
                                                if (visualEntry == null) {
                                                    break;
                                                }
                                                final h_2.o_2 avcConfig = (h_2.o_2) k_2.a(visualEntry, h_2.o_2.class);
                                                if (avcConfig == null) {
                                                    break;
                                                }

                                                ByteBuffer bb1 = ByteBuffer.allocate(avcConfig.i[0].length + 4);
                                                bb1.put(new byte[] {0, 0, 0, 1});
                                                bb1.put(avcConfig.i[0]);
                                                ((Buffer) bb1).rewind();

                                                ByteBuffer bb2 = ByteBuffer.allocate(avcConfig.j[0].length + 4);
                                                bb2.put(new byte[] {0, 0, 0, 1});
                                                bb2.put(avcConfig.j[0]);
                                                ((Buffer) bb2).rewind();

                                                final short width = visualEntry.f;
                                                final short height = visualEntry.g;
                                                final int profile = avcConfig.f;
                                                final int level = avcConfig.g;
                                                movie.videoFormat = new VideoTrackFormat(width, height, bb1, bb2, profile, level);
                                            }
                                            // 音声トラック
                                            if (Arrays.equals(handler.h, "soun".getBytes())) {
                                                final h_2.s_2 mediaInfo = (h_2.s_2) k_2.a(track, h_2.s_2.class);
                                                if (mediaInfo == null) {
                                                    break;
                                                }
                                                final h_2.l0_2 sampleTable = (h_2.l0_2) k_2.a(mediaInfo, h_2.l0_2.class);
                                                if (mediaHeader == null) {
                                                    break;
                                                }
                                                final long timescale = mediaHeader.h;
                                                final Logger logger = movie.a;
                                                movie.j = new k_2.a_2(timescale, sampleTable, logger);
                                                final h_2.e0_2 sampleDescription = (h_2.e0_2) k_2.a(sampleTable, h_2.e0_2.class);
                                                if (sampleDescription == null) {
                                                    break;
                                                }
                                                final h_2.r_2 audioEntry = (h_2.g) k_2.a(sampleDescription, h_2.g.class);
                                                if (audioEntry == null) {
                                                    break;
                                                }
                                                final h_2.d0_2 esds = (h_2.d0_2) k_2.a(audioEntry, h_2.d0_2.class);
                                                if (esds == null) {
                                                    break;
                                                }

                                                h_2.d0_2.c_2 decoderConfigDescriptor = null;
                                                final Iterator descriptors = esds.h.a.iterator();
                                                while (descriptors.hasNext()) {
                                                    final h_2.d0_2.c_2 descriptor = (h_2.d0_2.c_2) descriptors.next();
                                                    // Only the first descriptor of class a_2 is used;
                                                    // the same holds for the first b_2 below.
                                                    if (h_2.d0_2.a_2.class.isInstance(descriptor)) {
                                                        decoderConfigDescriptor = descriptor;
                                                        break;
                                                    }
                                                }
                                                final h_2.d0_2.a_2 decoderConfig = (h_2.d0_2.a_2) decoderConfigDescriptor;
                                                if (decoderConfig == null) {
                                                    break;
                                                }

                                                h_2.d0_2.c_2 specificInfoDescriptor = null;
                                                final Iterator subDescriptors = decoderConfig.a.iterator();
                                                while (subDescriptors.hasNext()) {
                                                    final h_2.d0_2.c_2 descriptor = (h_2.d0_2.c_2) subDescriptors.next();
                                                    if (h_2.d0_2.b_2.class.isInstance(descriptor)) {
                                                        specificInfoDescriptor = descriptor;
                                                        break;
                                                    }
                                                }
                                                final h_2.d0_2.b_2 decoderSpecificInfo = (h_2.d0_2.b_2) specificInfoDescriptor;
                                                if (decoderSpecificInfo == null) {
                                                    break;
                                                }

                                                final int sampleRateValue = audioEntry.g;
                                                final short channelValue = audioEntry.f;
                                                // ByteBuffer.wrap shares the decoder-specific info
                                                // array rather than copying it.
                                                movie.audioFormat = new AudioTrackFormat(
                                                        ByteBuffer.wrap(decoderSpecificInfo.b), sampleRateValue, channelValue);
                                            }
                                        }
                                    }
                                }
                                tracksParsed = false;
                            }
                            if (!tracksParsed) {
                                movie.a.getClass();
                                throw new RuntimeException();
                            }
                            // Dropping the box reader and setting k ensure the header is never
                            // parsed again for this movie.
                            movie.b = null;
                            movie.k = true;
                            ready = true;
                        } else {
                            ready = false;
                        }
                    } else {
                        ready = false;
                    }
                }

                // ready is also true when the header was already parsed before this call, which
                // moves a unit still in state 1 on to state 2.
                if (ready) {
                    loadUnit.state = 2;
                    final TrackFormats formats = loadUnit.movie;
                    final int durationMs = formats.durationMs;
                    MediaFormat f;
                    // Each MediaFormat is built once and cached on the track formats, so later
                    // calls reuse the same object.
                    if (formats.videoMediaFormat == null) {
                        final VideoTrackFormat g4 = formats.videoFormat;
                        if (g4 == null) {
                            f = null;
                        } else {
                            final MediaFormat created = MediaFormat.createVideoFormat(
                                    MediaFormat.MIMETYPE_VIDEO_AVC,
                                    g4.width,
                                    g4.height);
                            created.setByteBuffer("csd-0", g4.csd0);
                            created.setByteBuffer("csd-1", g4.csd1);
                            created.setInteger("profile", g4.profile);
                            created.setInteger("level", g4.level);
                            formats.videoMediaFormat = created;
                            f = formats.videoMediaFormat;
                        }
                    } else {
                        f = formats.videoMediaFormat;
                    }

                    final TrackFormats c4 = loadUnit.movie;
                    MediaFormat f4;
                    if (c4.audioMediaFormat == null) {
                        final AudioTrackFormat h2 = c4.audioFormat;
                        if (h2 == null) {
                            f4 = null;
                        } else {
                            final MediaFormat created = MediaFormat.createAudioFormat(
                                    MediaFormat.MIMETYPE_AUDIO_AAC,
                                    h2.sampleRate,
                                    h2.channelCount);
                            created.setByteBuffer("csd-0", h2.csd0);
                            c4.audioMediaFormat = created;
                            f4 = c4.audioMediaFormat;
                        }
                    } else {
                        f4 = c4.audioMediaFormat;
                    }
                    loadUnit.hasAudio = (f4 != null);

                    com.five_corp.ad.internal.movie.k_2 j = (com.five_corp.ad.internal.movie.k_2) movieLoader.e;
                    j.getClass();
                    j.c(
                            new com.five_corp.ad.internal.movie.g(
                                    j, f, f4));
                }
            }

            // In state 2, every append tries to extract the samples that have become fully
            // available.
            if (loadUnit.state == 2) {

                final l_2 n3 = this.loader;
                n3.getClass();
                final k_2 c5 = loadUnit.movie;
                final ByteBufferChain byteBuffer2 = loadUnit.buffer;
                c5.getClass();
                final ArrayList list = new ArrayList<>();
                final ArrayList list2 = new ArrayList<>();
                Result samplesResult;
                // バッファに揃っているサンプルをオフセット順に取り出す
                while (true) {
                    final int d2 = c5.d;
                    final k_2.a_2 i = c5.i;
                    int videoOffset;
                    // An index at or past the sample count marks that track as exhausted with
                    // Integer.MAX_VALUE, so the other track's offsets always win.
                    if (d2 < i.i) {
                        videoOffset = i.b(d2);
                    } else {
                        videoOffset = Integer.MAX_VALUE;
                    }
                    int audioOffset;
                    if (c5.audioFormat != null) {
                        final int e2 = c5.e;
                        final k_2.a_2 j = c5.j;
                        if (e2 < j.i) {
                            audioOffset = j.b(e2);
                        } else {
                            audioOffset = Integer.MAX_VALUE;
                        }
                    } else {
                        audioOffset = Integer.MAX_VALUE;
                    }

                    final int min = Math.min(audioOffset, Integer.MAX_VALUE);
                    long sampleTime = -1L;
                    Result readResult;
                    //画像データ
                    if (videoOffset < min) {
                        final int offset = c5.i.b(c5.d);
                        final int size = c5.i.c(c5.d);
                        final k_2.a_2 i2 = c5.i;
                        final int d3 = c5.d;
                        final long[] times = i2.f;
                        // A sample outside the time table gets a time of -1.
                        if (times.length > d3) {
                            sampleTime = times[d3];
                        }
                        final int sampleFlags = i2.a(d3);
                        final k_2.a_2 j2 = c5.i;
                        // lastBlock marks the final sample of the track.
                        final boolean lastBlock = c5.d + 1 >= j2.i;

                        // A sample not yet fully buffered stops extraction for now. Its index is
                        // not advanced, so it is retried after the next append.
                        if (offset + size > byteBuffer2.limit) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }
                        readResult = byteBuffer2.seek(offset);
                        if (readResult.ok) {
                            readResult = byteBuffer2.read(size);
                            if (readResult.ok) {
                                final ByteBufferChain.Slice c7 = (ByteBufferChain.Slice) readResult.value;
                                // The index advances only after a successful read.
                                c5.d++;
                                list.add(new Sample(c7.bytes, c7.offset, size, sampleTime, sampleFlags, lastBlock));
                                continue;
                            }
                        }
                    } else {
                        //音声データ
                        if (audioOffset >= Math.min(videoOffset, Integer.MAX_VALUE)) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }

                        final int offset2 = c5.j.b(c5.e);
                        final int size2 = c5.j.c(c5.e);
                        final k_2.a_2 k3 = c5.j;
                        final int e5 = c5.e;
                        final long[] times = k3.f;
                        if (times.length > e5) {
                            sampleTime = times[e5];
                        }
                        final int sampleFlags2 = k3.a(e5);
                        final k_2.a_2 j3 = c5.j;
                        final boolean lastBlock2 = c5.e + 1 >= j3.i;
                        if (offset2 + size2 > byteBuffer2.limit) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }
                        readResult = byteBuffer2.seek(offset2);
                        if (readResult.ok) {
                            readResult = byteBuffer2.read(size2);
                            if (readResult.ok) {
                                final ByteBufferChain.Slice c8 = (ByteBufferChain.Slice) readResult.value;
                                c5.e++;
                                list2.add(new Sample(c8.bytes, c8.offset, size2, sampleTime, sampleFlags2, lastBlock2));
                                continue;
                            }
                        }
                    }
                    // A failed seek or read ends the call with an error, and samples gathered in
                    // this call are not queued.
                    samplesResult = Result.ofError(readResult.error);
                    break;
                }

                if (!samplesResult.ok) {
                    n3.b(loadUnit, samplesResult.error);
                    return;
                }

                //video|audio
                final List i4 = ((SampleLists) samplesResult.value).video;
                final LoadUnit h3 = n3.h;
                boolean b4;
                boolean b5;

                synchronized (h3.videoLock) {
                    final int r = h3.videoSamples.size();
                    final int total = i4.size() + r;
                    b4 = (r < 1 && total >= 1);
                    // More than 50 queued samples counts as full; for example, 48 queued plus 5
                    // new gives 53.
                    b5 = (total > 50);
                    for (Sample sample : (List<Sample>) i4) {
                        h3.videoSamples.addLast(sample);
                    }
                    if (!h3.videoSamples.isEmpty()) {
                        final boolean last = h3.videoSamples.peekLast().last;
                    }
                }

                if (b4) {
                    com.five_corp.ad.internal.movie.k_2 l2 = (com.five_corp.ad.internal.movie.k_2) n3.e;
                    l2.getClass();
                    l2.c(
                            new com.five_corp.ad.internal.movie.i_2(
                                    l2));
                }

                if (loadUnit.hasAudio) {
                    final List j4 = ((SampleLists) samplesResult.value).audio;
                    final LoadUnit h4 = n3.h;
                    boolean b6;
                    boolean b7;
                    synchronized (h4.audioLock) {
                        final int r2 = h4.audioSamples.size();
                        final int total2 = j4.size() + r2;
                        b6 = (r2 < 1 && total2 >= 1);
                        b7 = (total2 > 50);
                        for (Sample sample : (List<Sample>) j4) {
                            h4.audioSamples.addLast(sample);
                        }
                        if (!h4.audioSamples.isEmpty()) {
                            final boolean last = h4.audioSamples.peekLast().last;
                        }
                    }

                    if (b6) {
                        com.five_corp.ad.internal.movie.k_2 k4 = (com.five_corp.ad.internal.movie.k_2) n3.e;
                        k4.getClass();
                        k4.c(
                                new com.five_corp.ad.internal.movie.h_2(
                                        k4));
                    }

                    // When there is audio, loading pauses only if both the video and audio queues
                    // are over 50.
                    b5 &= b7;
                }

                // キューが十分溜まったら読み込みを止める
                if (b5) {
                    final com.five_corp.ad.internal.movie.partialcache.a_2 a4 = loadUnit.cache;
                    // The pause is done under a4.a. It clears f, posts a StorageTask with 1 to
                    // e7's handler and clears e so the task is posted at most once.
                    synchronized (a4.a) {
                        a4.f = false;
                        final com.five_corp.ad.internal.storage.j_2 e7 = a4.e;
                        if (e7 != null) {
                            e7.d.post(new StorageTask(e7, 1));
                            a4.e = null;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }
}
