import javax.microedition.media.Player;

public class OptionsMenu {
   // The one music player and the track it is asked to loop (-1: none); GameWorld.playMusic
   // starts a track in it. A phone that can't play leaves music null while the track is on.
   Player music;
   int track = -1;

   public void stopMusic() {
      // Cleared even when no player exists.
      this.track = -1;
      if(this.music != null) {
         try {
            // A failing stop still lets the player be closed.
            this.music.stop();
         } catch(Exception e) {
         }

         this.music.close();
         this.music = null;
      }
   }
}
