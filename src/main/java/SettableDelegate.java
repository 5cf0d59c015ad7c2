/**
 * A canvas that hands its painting and key events on to the GameManager.
 */
interface SettableDelegate
{
    void setDelegate(GameManager gameManager);
}
