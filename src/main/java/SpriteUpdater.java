/**
 * Moves a sprite each frame: a target goes sideways at its own speed (data.value0)
 * and turns back at the screen's edges.
 */
public final class SpriteUpdater
{
    public final void update( SpriteList.Sprite sprite )
    {
        sprite.x += sprite.data.value0;

        if( ( sprite.x <= 0 && sprite.data.value0 < 0 ) || ( sprite.x >= Game.screenWidth - 1 && sprite.data.value0 > 0 ) )
        {
            sprite.data.value0 = -sprite.data.value0;
        }
    }
}
