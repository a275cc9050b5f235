/**
 * A singly linked list of sprites (game objects).
 */
public final class SpriteList
{
    /**
     * `head` is the first sprite and `tail` the last; both are null when the list is empty.
     */
    public Sprite head = null;
    public Sprite tail = null;

    public int size;

    /**
     * Node of the list; `next` links to the following sprite, and `sortKey` orders `insertSorted`.
     */
    public static final class Sprite
    {
        public Sprite next;
        public SpriteData data;
        public SpriteUpdater updater;

        public short offsetX;
        public short offsetY;
        public byte type;
        public int sortKey;
        public short x;
    }


    public static final class SpriteData
    {
        public int value0;
        public int value1;
        public int value2;
        public int value3;
        public int value4;
        public int value5;
        public int value6;
        public int value7;
        public short flags;
        public byte kind;
        public byte kind2;
        public byte kind3;
        public byte kind4;
        public byte kind5;
        public byte kind6;
        
    }


    /**
     * Adds at the tail whatever the `sortKey`, so appended sprites can break ascending order.
     */
    public final void append( Sprite sprite )
    {
        sprite.offsetX = 0;
        sprite.offsetY = 0;

        if( head == null )
        {
            head = sprite;
            tail = sprite;
            sprite.next = null;
        }
        else
        {
            tail.next = sprite;
            sprite.next = null;
            tail = sprite;
        }
    }


    /**
     * Unlike the other spawn methods, this one leaves `kind6` at 0 and skips `Game.setupSprite`.
     */
    public final Sprite spawn( int p_sortKey, int p_x, int p_type, SpriteUpdater updater )
    {
        Sprite new_sprite = new Sprite();

        new_sprite.type = (byte) p_type;
        new_sprite.sortKey = p_sortKey;
        new_sprite.x = (short) p_x;

        new_sprite.updater = updater;
        new_sprite.data = new SpriteData();
        new_sprite.data.kind = 0;

        insertSorted( new_sprite );

        return new_sprite;
    }


    public final Sprite spawnAndAppend( int p_sortKey, int p_x, int p_type, int p_anim, int p_status, SpriteUpdater updater )
    {
        Sprite new_sprite = new Sprite();

        new_sprite.type = (byte) p_type;
        new_sprite.sortKey = p_sortKey;
        new_sprite.x = (short) p_x;

        
        new_sprite.offsetX = 0;
        new_sprite.offsetY = 0;

        new_sprite.updater = updater;
        new_sprite.data = new SpriteData();
        new_sprite.data.kind6 = 3;
        Game.setupSprite( 0, 0, p_anim, p_type, p_status, new_sprite );
        append( new_sprite );
        return new_sprite;
    }


    public final Sprite spawnAndSort( int p_sortKey, int p_x, int p_type, int p_anim, int p_status, SpriteUpdater updater )
    {
        Sprite new_sprite = new Sprite();

        new_sprite.type = (byte) p_type;
        new_sprite.sortKey = p_sortKey;
        new_sprite.x = (short) p_x;

        new_sprite.offsetX = 0;
        new_sprite.offsetY = 0;

        new_sprite.updater = updater;
        new_sprite.data = new SpriteData();
        new_sprite.data.kind6 = 3;
        Game.setupSprite( 0, 0, p_anim, p_type, p_status, new_sprite );
        insertSorted( new_sprite );
        return new_sprite;
    }


    /**
     * Keeps keys ascending, and a new sprite goes before any existing sprite with an equal key.
     * `previous` stays on head for the first step and then trails `current` by one. Inserting 4
     * into 1,3,5 stops with current 5 and previous 3, giving 1,3,4,5.
     */
    private void insertSorted( Sprite sprite )
    {
        sprite.offsetX = 0;
        sprite.offsetY = 0;

        if( head == null )
        {
            head = sprite;
            tail = sprite;
            sprite.next = null;
        }
        else
        {
            if( head.sortKey >= sprite.sortKey )
            {
                sprite.next = head;
                head = sprite;
                return;
            }

            Sprite previous = head;
            Sprite current;
            // The loop also stops at the tail even when the new key is larger, which is why the
            // tail case below compares keys again.
            for( current = head; sprite.sortKey > current.sortKey && current.next != null; previous = (current != head.next ? previous.next : previous) )
            {
                current = current.next;
            }

            if( current == tail )
            {
                // Inserting 6 into 1,3,5 reaches this branch and becomes the new tail.
                if( sprite.sortKey > current.sortKey )
                {
                    tail = sprite;
                    current.next = sprite;
                    sprite.next = null;
                }
                else
                {
                    sprite.next = tail;
                    previous.next = sprite;
                }
            }
            else
            {
                sprite.next = current;
                previous.next = sprite;
            }
        }
    }


    /**
     * Returns null for a null sprite, an empty list, the head itself, or a sprite not found before
     * reaching the tail.
     */
    public final Sprite findPrevious( Sprite sprite )
    {
        if( sprite == null )
        {
            return null;
        }

        Sprite prev = head;

        if( prev == null )
        {
            return null;
        }

        if( prev == sprite )
        {
            return null;
        }

        while( prev.next != sprite )
        {
            prev = prev.next;

            if( prev == tail )
            {
                return null;
            }
        }

        return prev;
    }


    /**
     * Returns the predecessor, so the result is null both when the head was removed and when a
     * middle sprite isn't found. In that second case the list is left unchanged. The removed
     * sprite's `next` field is not changed.
     */
    public final Sprite remove( Sprite sprite )
    {
        Sprite prev = findPrevious( sprite );

        if( sprite == head )
        {
            if( sprite == tail )
            {
                head = null;
                tail = null;
            }
            else
            {
                head = sprite.next;
            }
        }
        else if( sprite == tail )
        {
            // A tail that isn't the head always has a predecessor, so `prev` is set here.
            tail = prev;
            prev.next = null;
        }
        else
        {
            if( prev == null )
            {
                return null;
            }

            prev.next = sprite.next;
        }

        return prev;
    }


    /**
     * Unlinks the sprite, then drops its data reference.
     */
    public final Sprite removeAndRelease( Sprite sprite )
    {
        Sprite prev = remove( sprite );
        if( sprite.data != null )
        {
            
            sprite.data = null;
        }

        return prev;
    }


    /**
     * Only `head` and `tail` are reset; the sprites' `next` links are left as they were.
     */
    public final void clear()
    {
        head = null;
        tail = null;
    }
}
