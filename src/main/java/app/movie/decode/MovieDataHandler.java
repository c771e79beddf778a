/*
 * Handles one chunk of downloaded movie bytes, delivered as a message for a load unit. It first
 * appends the chunk to the unit's ByteBufferChain. While the unit is in state 1, it reads MP4 box
 * headers until the moov box is buffered, then builds AVC video and AAC audio formats and posts
 * them to the player. In state 2, it takes every sample already fully buffered, in file-offset
 * order, and adds it to the loader's shared video and audio queues. Parse progress and sample
 * indices live on the LoadUnit and Movie and persist across calls, so chunks must arrive in file
 * order and each call resumes where the last one stopped.
 */
package app.movie.decode;

import android.media.MediaFormat;

import buffer.ByteBufferChain;
import buffer.Result;
import buffer.Results;

import com.five_corp.ad.internal.handler.MessageHandler;
import com.five_corp.ad.internal.movie.AudioSamplesWaitingTask;
import com.five_corp.ad.internal.movie.MoviePlayer;
import com.five_corp.ad.internal.movie.SetFormatsTask;
import com.five_corp.ad.internal.movie.VideoSamplesWaitingTask;
import com.five_corp.ad.internal.movie.partialcache.BoxParser;
import com.five_corp.ad.internal.movie.partialcache.Movie;
import com.five_corp.ad.internal.movie.partialcache.MovieCache;
import com.five_corp.ad.internal.movie.partialcache.MovieLoader;
import com.five_corp.ad.internal.movie.partialcache.PartialCache;
import com.five_corp.ad.internal.storage.StorageReader;

import common.ErrorCode;
import common.ErrorInfo;
import common.Ordinals;

import logging.Logger;

import tasks.StorageTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance describes one chunk as immutable fields, and handle does all the work against the
 * load unit passed as the message.
 */
public final class MovieDataHandler implements MessageHandler {
    public final MovieLoader loader;
    public final MovieCache cache;
    /**
     * Must be positive: handle fails the unit for zero or negative values before anything is
     * appended.
     */
    public final int size; //データ長
    /**
     * Passed unchanged into the chunk, together with size, so later reads know where the chunk's
     * bytes start inside data.
     */
    public final int offsetInData;//デコード済み配列からの相対的な先頭index
    /**
     * Must equal the chain's current limit when handled, otherwise the append fails with a
     * discontinuity error.
     */
    public final int offsetInFile;//load全体からの相対的な先頭index
    /**
     * Handed to the appended chunk together with offsetInData and size, rather than read here.
     */
    public final byte[] data;//配列

    /**
     * Stores the values without checking them; every check happens in handle.
     */
    public MovieDataHandler(
            MovieLoader loader,
            MovieCache cache,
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

    @Override
    public final void handle(Object msg) {
        final LoadUnit loadUnit = (LoadUnit) msg;

        // A unit in state 3, or one whose cache is not the one this chunk was loaded for, is left
        // untouched, so a late chunk cannot alter it.
        if (loadUnit.state == 3 || loadUnit.cache != this.cache) {
            return;
        }

        // Fails the unit and appends nothing; the message records all three positions for
        // diagnosis.
        if (this.size <= 0) {
            this.loader.fail(loadUnit,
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
            // The chain's limit is the file offset one past the last appended byte, so it is where
            // the next chunk must begin.
            final int limit = chain.limit;
            final Result appendResult;
            // Keeps the chain contiguous in file offsets. For example, with limit 4096 a chunk at
            // offsetInFile 4096 is accepted, while one at 8192 fails.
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
                // The chunk records its start in data, its length and its starting file offset
                // (the old limit); raising limit by size then makes the bytes readable by file
                // offset. With limit 4096 and size 1024 the new limit is 5120.
                chain.chunks.addLast(new ByteBufferChain.Chunk(this.offsetInData, this.size, limit, this.data));
                chain.limit += this.size;
                appendResult = Results.success();
            }

            // A failed append stops the handler after reporting the error, so neither parsing nor
            // sample extraction sees a broken chain.
            if (!appendResult.ok) {
                this.loader.fail(loadUnit, appendResult.error);
                return;
            }

            // State 1 means the formats have not yet been sent to the player; the header is parsed
            // here if that has not happened yet.
            if (loadUnit.state == 1) {

                final MovieLoader movieLoader = this.loader;
                final Movie movie = loadUnit.movie;
                final ByteBufferChain source = loadUnit.buffer;
                // Stays true when the header was already parsed on an earlier call, so the formats
                // are built and posted without parsing again.
                boolean ready = true;
                if (!movie.headerParsed) {
                    // The box reader is created once per movie over the unit's buffer and kept on
                    // the movie, so a header split across chunks resumes instead of restarting.
                    if (movie.boxReader == null) {
                        final Logger logger = movie.logger;
                        movie.boxReader = new BoxParser.BoxReader(source, logger);
                    }
                    final BoxParser.BoxReader boxReader = movie.boxReader;
                    if (boxReader.moov == null) {
                        // moovボックスを読み終えるまでボックスヘッダーを読み進める
                        while (true) {
                            // Ordinals.ordinalOf turns the stored step into the branch index
                            // below. Each branch leaves the loop when fewer bytes are buffered
                            // than it needs, and the step stays unchanged, so the next chunk
                            // retries the same branch.
                            final int step = Ordinals.ordinalOf(boxReader.step);
                            if (step == 0) {
                                // The count starts at zero for every new box, because the end
                                // offset computed later subtracts only this box's header bytes.
                                boxReader.headerLength = 0L;
                                final ByteBufferChain input = boxReader.input;
                                // The 32-bit size field needs 4 buffered bytes; otherwise the loop
                                // waits for more data.
                                if (input.limit < input.position + 4) {
                                    break;
                                }
                                final int rawSize = input.readInt();
                                // 32bit符号なしのボックスサイズ
                                long boxSize = rawSize;
                                if (rawSize < 0) {
                                    boxSize += 4294967296L;
                                }
                                boxReader.size = boxSize;
                                boxReader.step = 2;
                                // headerLength counts the header bytes read for the current box: 4 for
                                // the size, 4 for the type, 8 more for a 64-bit size and 16 more
                                // for an extended type, so a plain header is 8 and a uuid header
                                // with a 64-bit size is 32.
                                boxReader.headerLength += 4L;
                            } else if (step == 1) {
                                final ByteBufferChain input = boxReader.input;
                                if (input.limit < input.position + 4) {
                                    break;
                                }
                                // Fills the type array from the chain; the check above guarantees
                                // 4 buffered bytes.
                                input.readFully(boxReader.type);
                                boxReader.step = 3;
                                boxReader.headerLength += 4L;
                            } else if (step == 2) {
                                final long boxSize = boxReader.size;
                                // A size of 0 sets the next step and leaves the loop at once, so
                                // this call reads no further header bytes.
                                if (boxSize == 0L) {
                                    boxReader.step = 4;
                                    break;
                                }
                                // A size of 1 means the real size follows as a 64-bit field, and
                                // that field counts toward the header length.
                                if (boxSize == 1L) {
                                    // 64bitの拡張サイズ
                                    final ByteBufferChain input = boxReader.input;
                                    if (input.limit < input.position + 8) {
                                        break;
                                    }
                                    // The 64-bit size replaces the 1 stored earlier, and boxEnd
                                    // below is computed from it.
                                    boxReader.size = input.readLong();
                                    boxReader.step = 4;
                                    boxReader.headerLength += 8L;
                                } else {
                                    boxReader.step = 4;
                                }
                            } else if (step == 3) {
                                // Only boxes whose type is uuid carry the extended type;
                                // the header count grows by 16 for it.
                                if (Arrays.equals(boxReader.type, BoxParser.Box.UUID)) {
                                    final ByteBufferChain input = boxReader.input;
                                    final int inputLimit = input.limit;
                                    final int inputPosition = input.position;
                                    final byte[] extendedType = boxReader.extendedType;
                                    // The extended type needs as many buffered bytes as the
                                    // extendedType array holds.
                                    if (inputLimit < inputPosition + extendedType.length) {
                                        break;
                                    }
                                    input.readFully(extendedType);
                                    boxReader.step = 5;
                                    boxReader.headerLength += 16L;
                                } else {
                                    boxReader.step = 5;
                                }
                            } else if (step == 4) {
                                // ボックスサイズはヘッダー長以上でなければならない
                                if (boxReader.size < boxReader.headerLength) {
                                    break;
                                }
                                // The position is just past the header, so subtracting
                                // headerLength gives the box end. A box at 100 with an 8-byte
                                // header and size 24 has position 108 and end 108 + 24 - 8 = 124.
                                // An end beyond Integer.MAX_VALUE stops the loop, because chain
                                // offsets are int.
                                final long boxEndLong = boxReader.input.position + boxReader.size - boxReader.headerLength;
                                if (boxEndLong > Integer.MAX_VALUE) {
                                    break;
                                }
                                final int boxEnd = (int) boxEndLong;
                                // The box whose type is registered for MoovBox is parsed only once
                                // it is fully buffered. A successful parse stores it and ends
                                // the loop. A parse exception also ends the loop, with moov still
                                // null, and is reported to the loader, which stops the unit.
                                if (Arrays.equals(boxReader.type, BoxParser.TYPES.get(BoxParser.MoovBox.class))) {
                                    final ByteBufferChain input = boxReader.input;
                                    // Waits until the chain holds the whole moov box.
                                    if (input.limit < boxEnd) {
                                        break;
                                    }
                                    try {
                                        // The input stands at the start of the moov body; the
                                        // header fields already read are passed in so the parser
                                        // can size the box without rereading them.
                                        boxReader.moov = (BoxParser.MoovBox) BoxParser.readBox(input,
                                                boxReader.size, boxReader.type, boxReader.extendedType, (int) boxReader.headerLength, boxReader.logger);
                                        break;
                                    } catch (BoxParser.ParseException ex) {
                                        this.loader.fail(loadUnit, new ErrorInfo(ErrorCode.MOVIE_HEADER_PARSE_FAILURE, ex.getMessage(), ex, null));
                                        break;
                                    }
                                }
                                // moov以外のボックスは読み飛ばす
                                final ByteBufferChain input = boxReader.input;
                                // Any other box is skipped only after the chain holds all of it,
                                // because the seek target must be within the limit. A large box
                                // placed before moov therefore has to be downloaded first.
                                if (input.limit < boxEnd) {
                                    break;
                                }
                                input.seek(boxEnd);
                                boxReader.step = 1;
                            }
                        }
                    }
                    // With a moov in hand, tracks are parsed now; otherwise ready becomes false
                    // and the unit stays in state 1 for the next chunk.
                    if (!movie.headerParsed) {
                        final BoxParser.MoovBox moov = movie.boxReader.moov;
                        if (moov != null) {
                            movie.moov = moov;
                            boolean tracksParsed;
                            parse:
                            {
                                if (moov != null) {
                                    // Without an mvhd child, the labelled block ends with
                                    // tracksParsed false, which leads to the RuntimeException
                                    // below.
                                    final BoxParser.MvhdBox header = (BoxParser.MvhdBox) Movie.firstChild(moov, BoxParser.MvhdBox.class);
                                    if (header != null) {
                                        // Duration in milliseconds is the duration scaled by 1000
                                        // and divided by the timescale; for example, 18000 with 600
                                        // gives 30000 ms. The result is cast to int.
                                        movie.durationMs = (int) (header.duration * 1000L / header.timescale);
                                        final BoxParser.Box container = movie.moov;
                                        // Collects the trak children of moov in their stored
                                        // order.
                                        final ArrayList list = new ArrayList<>();
                                        final Iterator children = container.children.iterator();
                                        while (children.hasNext()) {
                                            final Class<BoxParser.TrakBox> trackClass = BoxParser.TrakBox.class;
                                            final BoxParser.Box child = (BoxParser.Box) children.next();
                                            if (trackClass.isInstance(child)) {
                                                list.add(child);
                                            }
                                        }
                                        final Iterator tracks = list.iterator();
                                        // Every track needs an mdia and an hdlr, and a missing one
                                        // ends the block with tracksParsed false. A track whose
                                        // handler type is neither vide nor soun is passed over. A
                                        // later track of the same kind replaces the table and
                                        // format set by an earlier one.
                                        while (true) {
                                            if (!tracks.hasNext()) {
                                                tracksParsed = true;
                                                break parse;
                                            }
                                            final BoxParser.MdiaBox track = (BoxParser.MdiaBox) Movie.firstChild((BoxParser.TrakBox) tracks.next(),
                                                    BoxParser.MdiaBox.class);
                                            if (track == null) {
                                                break;
                                            }
                                            final BoxParser.MdhdBox mediaHeader = (BoxParser.MdhdBox) Movie.firstChild(track, BoxParser.MdhdBox.class);
                                            final BoxParser.HdlrBox handler = (BoxParser.HdlrBox) Movie.firstChild(track, BoxParser.HdlrBox.class);
                                            if (handler == null) {
                                                break;
                                            }
                                            // 映像トラック
                                            if (Arrays.equals(handler.handlerType, "vide".getBytes())) {
                                                // A video track additionally needs minf, mdhd, stsd,
                                                // avc1 and avcC. videoTable is assigned before stsd
                                                // is looked up, so it can be set even when a later
                                                // lookup ends the block.
                                                final BoxParser.MinfBox mediaInfo = (BoxParser.MinfBox) Movie.firstChild(track, BoxParser.MinfBox.class);
                                                if (mediaInfo == null) {
                                                    break;
                                                }
                                                final BoxParser.StblBox sampleTable = (BoxParser.StblBox) Movie.firstChild(mediaInfo, BoxParser.StblBox.class);
                                                if (mediaHeader == null) {
                                                    break;
                                                }
                                                final long timescale = mediaHeader.timescale;
                                                final Logger logger = movie.logger;
                                                movie.videoTable = new Movie.SampleTable(timescale, sampleTable, logger);
                                                final BoxParser.StsdBox sampleDescription = (BoxParser.StsdBox) Movie.firstChild(sampleTable, BoxParser.StsdBox.class);
                                                if (sampleDescription == null) {
                                                    break;
                                                }
                                                final BoxParser.VisualSampleEntry visualEntry = (BoxParser.Avc1Box) Movie.firstChild(sampleDescription, BoxParser.Avc1Box.class);
                                                if (visualEntry == null) {
                                                    break;
                                                }
                                                final BoxParser.AvcCBox avcConfig = (BoxParser.AvcCBox) Movie.firstChild(visualEntry, BoxParser.AvcCBox.class);
                                                if (avcConfig == null) {
                                                    break;
                                                }

                                                // Only the first SPS and PPS are used. Each gets a
                                                // 4-byte start code in front, so a 20-byte SPS gives
                                                // a 24-byte buffer, and rewind puts the position
                                                // back at 0 for whoever reads the buffer.
                                                ByteBuffer bb1 = ByteBuffer.allocate(avcConfig.sps[0].length + 4);
                                                bb1.put(new byte[] {0, 0, 0, 1});
                                                bb1.put(avcConfig.sps[0]);
                                                ((Buffer) bb1).rewind();

                                                ByteBuffer bb2 = ByteBuffer.allocate(avcConfig.pps[0].length + 4);
                                                bb2.put(new byte[] {0, 0, 0, 1});
                                                bb2.put(avcConfig.pps[0]);
                                                ((Buffer) bb2).rewind();

                                                final short width = visualEntry.width;
                                                final short height = visualEntry.height;
                                                final int profile = avcConfig.profile;
                                                final int level = avcConfig.level;
                                                // Keeps the raw values on the movie; the MediaFormat
                                                // is built from them only once ready is true.
                                                movie.videoFormat = new VideoTrackFormat(width, height, bb1, bb2, profile, level);
                                            }
                                            // 音声トラック
                                            if (Arrays.equals(handler.handlerType, "soun".getBytes())) {
                                                // An audio track needs minf, mdhd, stsd, mp4a, esds,
                                                // a DecoderConfigDescriptor and a
                                                // DecoderSpecificInfo, and a missing one ends the
                                                // block with tracksParsed false.
                                                final BoxParser.MinfBox mediaInfo = (BoxParser.MinfBox) Movie.firstChild(track, BoxParser.MinfBox.class);
                                                if (mediaInfo == null) {
                                                    break;
                                                }
                                                final BoxParser.StblBox sampleTable = (BoxParser.StblBox) Movie.firstChild(mediaInfo, BoxParser.StblBox.class);
                                                if (mediaHeader == null) {
                                                    break;
                                                }
                                                final long timescale = mediaHeader.timescale;
                                                final Logger logger = movie.logger;
                                                movie.audioTable = new Movie.SampleTable(timescale, sampleTable, logger);
                                                final BoxParser.StsdBox sampleDescription = (BoxParser.StsdBox) Movie.firstChild(sampleTable, BoxParser.StsdBox.class);
                                                if (sampleDescription == null) {
                                                    break;
                                                }
                                                final BoxParser.AudioSampleEntry audioEntry = (BoxParser.Mp4aBox) Movie.firstChild(sampleDescription, BoxParser.Mp4aBox.class);
                                                if (audioEntry == null) {
                                                    break;
                                                }
                                                final BoxParser.EsdsBox esds = (BoxParser.EsdsBox) Movie.firstChild(audioEntry, BoxParser.EsdsBox.class);
                                                if (esds == null) {
                                                    break;
                                                }

                                                BoxParser.EsdsBox.Descriptor decoderConfigDescriptor = null;
                                                final Iterator descriptors = esds.esDescriptor.children.iterator();
                                                while (descriptors.hasNext()) {
                                                    final BoxParser.EsdsBox.Descriptor descriptor = (BoxParser.EsdsBox.Descriptor) descriptors.next();
                                                    // Only the first DecoderConfigDescriptor is used; the
                                                    // same holds for the first DecoderSpecificInfo below.
                                                    if (BoxParser.EsdsBox.DecoderConfigDescriptor.class.isInstance(descriptor)) {
                                                        decoderConfigDescriptor = descriptor;
                                                        break;
                                                    }
                                                }
                                                final BoxParser.EsdsBox.DecoderConfigDescriptor decoderConfig = (BoxParser.EsdsBox.DecoderConfigDescriptor) decoderConfigDescriptor;
                                                if (decoderConfig == null) {
                                                    break;
                                                }

                                                BoxParser.EsdsBox.Descriptor specificInfoDescriptor = null;
                                                final Iterator subDescriptors = decoderConfig.children.iterator();
                                                while (subDescriptors.hasNext()) {
                                                    final BoxParser.EsdsBox.Descriptor descriptor = (BoxParser.EsdsBox.Descriptor) subDescriptors.next();
                                                    if (BoxParser.EsdsBox.DecoderSpecificInfo.class.isInstance(descriptor)) {
                                                        specificInfoDescriptor = descriptor;
                                                        break;
                                                    }
                                                }
                                                final BoxParser.EsdsBox.DecoderSpecificInfo decoderSpecificInfo = (BoxParser.EsdsBox.DecoderSpecificInfo) specificInfoDescriptor;
                                                if (decoderSpecificInfo == null) {
                                                    break;
                                                }

                                                final int sampleRateValue = audioEntry.sampleRate;
                                                final short channelValue = audioEntry.channelCount;
                                                // The DecoderSpecificInfo bytes are wrapped as they
                                                // are and later become the AAC csd-0 buffer.
                                                movie.audioFormat = new AudioTrackFormat(
                                                        ByteBuffer.wrap(decoderSpecificInfo.bytes), sampleRateValue, channelValue);
                                            }
                                        }
                                    }
                                }
                                tracksParsed = false;
                            }
                            // The exception propagates out of handle. On this path the loader's
                            // fail is not called, and headerParsed stays false.
                            if (!tracksParsed) {
                                throw new RuntimeException();
                            }
                            // Dropping the box reader and setting headerParsed ensure the header is never
                            // parsed again for this movie.
                            movie.boxReader = null;
                            movie.headerParsed = true;
                            ready = true;
                        } else {
                            // The moov box is not parsed yet, so the unit keeps state 1 and
                            // nothing is posted.
                            ready = false;
                        }
                    } else {
                        ready = false;
                    }
                }

                if (ready) {
                    // Moving to state 2 before posting lets the sample branch below run in this
                    // same call on the bytes already buffered.
                    loadUnit.state = 2;
                    final TrackFormats formats = loadUnit.movie;
                    MediaFormat videoFormat;
                    // Each MediaFormat is built once and cached on the movie, so a later call with
                    // ready true reuses it. A missing track yields null.
                    if (formats.videoMediaFormat == null) {
                        final VideoTrackFormat videoTrack = formats.videoFormat;
                        if (videoTrack == null) {
                            videoFormat = null;
                        } else {
                            // csd-0 and csd-1 carry the start-coded SPS and PPS, and profile and
                            // level come straight from the avcC box.
                            final MediaFormat created = MediaFormat.createVideoFormat(
                                    MediaFormat.MIMETYPE_VIDEO_AVC,
                                    videoTrack.width,
                                    videoTrack.height);
                            created.setByteBuffer("csd-0", videoTrack.csd0);
                            created.setByteBuffer("csd-1", videoTrack.csd1);
                            created.setInteger("profile", videoTrack.profile);
                            created.setInteger("level", videoTrack.level);
                            formats.videoMediaFormat = created;
                            videoFormat = formats.videoMediaFormat;
                        }
                    } else {
                        videoFormat = formats.videoMediaFormat;
                    }

                    MediaFormat audioFormat;
                    if (formats.audioMediaFormat == null) {
                        final AudioTrackFormat audioTrack = formats.audioFormat;
                        if (audioTrack == null) {
                            audioFormat = null;
                        } else {
                            final MediaFormat created = MediaFormat.createAudioFormat(
                                    MediaFormat.MIMETYPE_AUDIO_AAC,
                                    audioTrack.sampleRate,
                                    audioTrack.channelCount);
                            created.setByteBuffer("csd-0", audioTrack.csd0);
                            formats.audioMediaFormat = created;
                            audioFormat = formats.audioMediaFormat;
                        }
                    } else {
                        audioFormat = formats.audioMediaFormat;
                    }
                    // Whether audio samples are queued in state 2 depends only on whether an audio
                    // format exists.
                    loadUnit.hasAudio = (audioFormat != null);

                    final MoviePlayer player = movieLoader.player;
                    // The player receives both formats in one task, and either one may be null.
                    player.post(
                            new SetFormatsTask(
                                    player, videoFormat, audioFormat));
                }
            }

            // Reached on the same call that finished the header, and on every later chunk while
            // the unit remains in state 2.
            if (loadUnit.state == 2) {

                final MovieLoader movieLoader = this.loader;
                final Movie movie = loadUnit.movie;
                final ByteBufferChain buffer = loadUnit.buffer;
                // list collects video samples and list2 collects audio samples for this call.
                final ArrayList list = new ArrayList<>();
                final ArrayList list2 = new ArrayList<>();
                Result samplesResult;
                // バッファに揃っているサンプルをオフセット順に取り出す
                while (true) {
                    // The next sample indices live on the movie, so extraction resumes across
                    // chunks. An exhausted track reports offset Integer.MAX_VALUE, so the other
                    // track is always chosen over it.
                    final int d2 = movie.nextVideoSample;
                    final Movie.SampleTable videoTable = movie.videoTable;
                    int videoOffset;
                    if (d2 < videoTable.count) {
                        videoOffset = videoTable.offset(d2);
                    } else {
                        videoOffset = Integer.MAX_VALUE;
                    }
                    int audioOffset;
                    // Without an audio format the audio offset is Integer.MAX_VALUE, so only video
                    // samples are taken even if an audio table exists.
                    if (movie.audioFormat != null) {
                        final int e2 = movie.nextAudioSample;
                        final Movie.SampleTable audioTable = movie.audioTable;
                        if (e2 < audioTable.count) {
                            audioOffset = audioTable.offset(e2);
                        } else {
                            audioOffset = Integer.MAX_VALUE;
                        }
                    } else {
                        audioOffset = Integer.MAX_VALUE;
                    }

                    long sampleTime = -1L;
                    Result readResult;
                    //画像データ
                    if (videoOffset < audioOffset) {
                        final int offset = movie.videoTable.offset(movie.nextVideoSample);
                        final int size = movie.videoTable.size(movie.nextVideoSample);
                        final int d3 = movie.nextVideoSample;
                        final long[] times = videoTable.times;
                        // A sample with no entry in the times array keeps time -1.
                        if (times.length > d3) {
                            sampleTime = times[d3];
                        }
                        final int sampleFlags = videoTable.flags(d3);
                        // True only for the last index, count - 1, so the consumer can tell when
                        // the track ends.
                        final boolean lastBlock = movie.nextVideoSample + 1 >= videoTable.count;

                        // A sample not yet fully buffered ends this pass, and its index is not
                        // advanced, so it is retried after the next chunk. Offset 5000 with size
                        // 300 and limit 5200 waits.
                        if (offset + size > buffer.limit) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }
                        // If seek or read fails, control falls through to the error result after
                        // the branches.
                        readResult = buffer.seek(offset);
                        if (readResult.ok) {
                            readResult = buffer.read(size);
                            if (readResult.ok) {
                                final ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                                movie.nextVideoSample++;
                                // The index advances only after a successful read, so a sample is
                                // never skipped or queued twice.
                                list.add(new Sample(slice.bytes, slice.offset, size, sampleTime, sampleFlags, lastBlock));
                                continue;
                            }
                        }
                    } else {
                        //音声データ
                        if (audioOffset >= videoOffset) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }

                        final int offset2 = movie.audioTable.offset(movie.nextAudioSample);
                        final int size2 = movie.audioTable.size(movie.nextAudioSample);
                        final int e5 = movie.nextAudioSample;
                        final long[] times = movie.audioTable.times;
                        if (times.length > e5) {
                            sampleTime = times[e5];
                        }
                        final int sampleFlags2 = movie.audioTable.flags(e5);
                        final boolean lastBlock2 = movie.nextAudioSample + 1 >= movie.audioTable.count;
                        // Same wait rule as for video: the audio index stays put until the whole
                        // sample is in the chain.
                        if (offset2 + size2 > buffer.limit) {
                            samplesResult = Result.ofValue(new SampleLists(list, list2));
                            break;
                        }
                        readResult = buffer.seek(offset2);
                        if (readResult.ok) {
                            readResult = buffer.read(size2);
                            if (readResult.ok) {
                                final ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                                movie.nextAudioSample++;
                                list2.add(new Sample(slice.bytes, slice.offset, size2, sampleTime, sampleFlags2, lastBlock2));
                                continue;
                            }
                        }
                    }
                    // Reached only when a seek or read on the chain fails; its error is passed on
                    // to the loader.
                    samplesResult = Result.ofError(readResult.error);
                    break;
                }

                if (!samplesResult.ok) {
                    movieLoader.fail(loadUnit, samplesResult.error);
                    return;
                }

                //video|audio
                final List<Sample> newVideo = ((SampleLists) samplesResult.value).video;
                // The loader's queues are shared with their readers, and each queue is changed
                // only while its own lock is held.
                final LoadUnit queues = movieLoader.queues;
                boolean videoWaiting;
                boolean queuesFull;

                synchronized (queues.videoLock) {
                    final int queued = queues.videoSamples.size();
                    final int total = newVideo.size() + queued;
                    // The waiting task is posted only when the queue goes from empty to non-empty.
                    // 0 queued plus 3 new posts it, while 2 queued plus 3 new does not.
                    videoWaiting = (queued < 1 && total >= 1);
                    // More than 50 samples counts as full, so 48 queued plus 3 new makes 51 and is
                    // full.
                    queuesFull = (total > 50);
                    for (Sample sample : newVideo) {
                        queues.videoSamples.addLast(sample);
                    }
                }

                if (videoWaiting) {
                    final MoviePlayer player = movieLoader.player;
                    player.post(
                            new VideoSamplesWaitingTask(
                                    player));
                }

                if (loadUnit.hasAudio) {
                    // Audio samples were collected only when an audio format existed, and they are
                    // queued under the audio lock the same way.
                    final List<Sample> newAudio = ((SampleLists) samplesResult.value).audio;
                    boolean audioWaiting;
                    boolean audioFull;
                    synchronized (queues.audioLock) {
                        final int queued = queues.audioSamples.size();
                        final int total2 = newAudio.size() + queued;
                        audioWaiting = (queued < 1 && total2 >= 1);
                        audioFull = (total2 > 50);
                        for (Sample sample : newAudio) {
                            queues.audioSamples.addLast(sample);
                        }
                    }

                    if (audioWaiting) {
                        final MoviePlayer player = movieLoader.player;
                        player.post(
                                new AudioSamplesWaitingTask(
                                        player));
                    }

                    // With audio, loading pauses only when both queues exceed 50; without audio,
                    // the video queue alone decides.
                    queuesFull &= audioFull;
                }

                // キューが十分溜まったら読み込みを止める
                if (queuesFull) {
                    final PartialCache partialCache = loadUnit.cache;
                    // The pause is done under the cache's lock. It clears loading, posts a
                    // StorageTask with 1 to the storage's handler and clears the storage so the
                    // task is posted at most once.
                    synchronized (partialCache.lock) {
                        partialCache.loading = false;
                        final StorageReader storage = partialCache.storage;
                        if (storage != null) {
                            storage.handler.post(new StorageTask(storage, 1));
                            partialCache.storage = null;
                        }
                        // After the pause the handler returns; the next chunk resumes from the
                        // sample indices saved on the movie.
                        return;
                    }
                }
                return;
            }
        }
    }
}
