/** GameScene's name for Assets. */
public class ResourceLoader extends Assets {
}
