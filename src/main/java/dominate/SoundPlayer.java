/*
 * Plays bundled tone-sequence sounds through one shared instance. Creating the instance builds
 * four players, one per sound; each play method hands its player to startPlayer, and stopTitle
 * stops the title player. When the first audio option is off, starting and stopping do nothing,
 * and media errors are ignored, so a failed sound is simply silent.
 */
package dominate;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** シングルトンパターンを採用したサウンドプレイヤ */
public class SoundPlayer {
  private static SoundPlayer instance;

  /**
   * These run when the constructor runs, so the first getInstance call loads all four; a missing
   * or unreadable resource leaves the field null.
   */
  private Player titlePlayer  = createPlayer("/title.dat", "audio/x-tone-seq");
  private Player shortPlayer  = createPlayer("/short.dat", "audio/x-tone-seq");
  private Player longPlayer   = createPlayer("/long.dat",  "audio/x-tone-seq");
  private Player paintPlayer  = createPlayer("/paint.dat",  "audio/x-tone-seq");

  private SoundPlayer() {}

  /**
   * Creates the instance on first call and returns that same one afterwards.
   */
  public static SoundPlayer getInstance() {
    if (instance == null) {
      instance = new SoundPlayer();
    }
    return instance;
  }


  /** タイトルの再生 */
  public void playTitle() {
    startPlayer(titlePlayer);
  }

  /** 短い音の再生 */
  public void playShort() {
    startPlayer(shortPlayer);
  }

  /** 長い音の再生 */
  public void playLong() {
    startPlayer(longPlayer);
  }

  /** ペイント音の再生 */
  public void playPaint() {
    startPlayer(paintPlayer);
  }

  /** タイトルの停止 */
  public void stopTitle() {
    stopPlayer(titlePlayer);
  }

  /** 再生中の音を停止させるメソッド
   * @param player 停止する対象のplayerインスタンス
   */
  private void stopPlayer(Player player) {
    // 先頭のオプションがサウンドのオン/オフ
    if( !Constants.audioOptions[0] ) {
      return;
    }

    if (player != null) { // nullチェック
      try {
        player.stop();
      } catch (MediaException ex) {
        // 処理なし（例外を無視して継続）
      }
    }
  }

  /** 引数playerで指定された音を再生するメソッド
   * @param player 使用するplayerインスタンスを引数で渡す。
   */
  private void startPlayer(Player player) {
    // 先頭のオプションがサウンドのオン/オフ
    if( !Constants.audioOptions[0] ) {
      return;
    }

    if (player != null) { // nullチェック
      try {
        player.realize();
        // Stopping first halts a sound already playing, and setLoopCount is only allowed on a
        // player that is not started; a count of 1 plays it once.
        player.stop();
        player.setLoopCount(1);
        player.start();
      } catch (MediaException ex) {
        // 処理なし（例外を無視して継続）
      }
    }
  }

  /** 音声データのファイル名とそのメディアタイプを指定して、Playerのインスタンスを生成するメソッド
   * @param fileName ファイル名
   * @param mediaType メディアタイプ
   * @return 生成したPlayerインスタンス
   */
  private Player createPlayer(String fileName, String mediaType) {
    Player player = null;
    try {
      // An absent resource gives null here, so no player is created.
      InputStream is = getClass().getResourceAsStream(fileName);
      if (is != null) {
        player = Manager.createPlayer(is, mediaType);
      }
    } catch (IOException ex) {
      // 処理なし（例外を無視して継続）
    } catch (MediaException ex) {
      // 処理なし（例外を無視して継続）
    }
    return player;
  }
}
