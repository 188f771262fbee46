/*
 * Wraps one car's scene model and wheel node together with a list of Rider behaviours; a second
 * constructor instead builds a camera with its own CarMaterial. bindModel must come before
 * setMatrix or replaceModel, since it allocates matrix. updateFrom turns the wheel node from the
 * physics state. transform, sharedGroup and cameraOffsetY are static, so the last camera built,
 * group set or offset given applies to every instance.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

import java.util.Vector;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

/** Scene entity with a model, wheel orientation, behaviours and a camera */
public class Vehicle
{
    public CarMaterial material;
    public SceneNode model; 
    public int slotIndex;    

    public crlM44 matrix;
    public float targetSteer;
    public float currentAngle;
    public ViewCamera camera;
    public static Transform transform;
    private static Group sharedGroup;
    private static float cameraOffsetY = -0.1f;
    private Vector behaviors;
    public CarListener listener;
    public int spare;

    public final void updateBehaviors()
    {
        // behaviors exists only for instances made through Vehicle(); the camera constructor
        // leaves it null.
        for (int i = 0, n = behaviors.size(); i < n; ++i)
        {
            ((Rider) behaviors.elementAt(i)).update();
        }
    }

    public void advance(long time, int control)
    {
        material.advance(time, control);
    }

    public void updateCameraTransform()
    {
        // The matrix is copied only when its last element is 1; the camera is then moved by
        // cameraOffsetY (-0.1 by default) along its local Y axis.
        if (ChaseCamera.viewMatrix[15] == 1.0f)
        {
            transform.set(ChaseCamera.viewMatrix);
            transform.postTranslate(0, cameraOffsetY, 0);
            camera.setTransform(transform);
        }
    }

    public final void setMatrix(crlM44 matrix)
    {
        this.matrix.set(matrix);
        model.setMatrix(this.matrix);
    } 

    /** Constructor */
    public Vehicle(float fov, float aspect, float hither, float yon)
    {
        material = new CarMaterial();       

        // Depth test, depth write and alpha write are all off for this camera's material.
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setDepthTestEnable(false);
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setAlphaWriteEnable(false);        
        material.appearance.setCompositingMode(compositingMode);   
        
        camera = new ViewCamera();
        camera.setPerspective(fov, aspect, hither, yon);
        transform = new Transform();
    }    
    
    public static void setCameraOffsetY(float offset)
    {
        cameraOffsetY = offset;
    }

    public void release()
    {
        // -- remove entity
        if (model != null)
        {
            RaceWorld.sceneRoot.detach(model);
            model = null;
        }
    }

    public final void addBehavior(Rider behavior)
    {
        behaviors.addElement(behavior);
    }

    public final void addListener(CarListener listener)
    {
        this.listener = listener;
    }

    public final void removeBehavior(Rider behavior)
    {
        behaviors.removeElement(behavior);
    }

    /**
     * Unlike replaceModel, it neither detaches an old model nor attaches this one to sceneRoot.
     */
    public final void bindModel(SceneNode node, int colliderIndex)
    {
        slotIndex = colliderIndex;
        model = node;
        matrix = new crlM44();
    }

    public void replaceModel(SceneNode node, int colliderIndex)
    {
        release();
        slotIndex = colliderIndex;
        model = node;
        // matrix must already exist from bindModel.
        matrix.setIdentity();
        RaceWorld.sceneRoot.attach(model);
    }

    public Vehicle()
    {
        behaviors = new Vector(8, 8);
    }

    public void setGroup(Group g)
    {
        // Gives the first child mesh's submesh 0 this vehicle's appearance.
        sharedGroup = g;
        if (sharedGroup != null)
        {
            ((Mesh) sharedGroup.getChild(0)).setAppearance(0, material.appearance);
        }
    }

    public static Group getGroup() { return sharedGroup; }

    public void updateFrom(CarPhysics car)
    {
        // Slot 12 is skipped entirely.
        if (slotIndex != 12)
        {
            if (!car.crashed)
            {
                if (car.getSpeed() > 10)
                {
                    applySteer(car.steerAngle, true);
                }

                targetSteer = 0;
            }
            else
            {
                if (targetSteer == 0)
                {
                    // nextInt(10) > 4 picks -90 half the time; the choice is made once per crash,
                    // since targetSteer returns to 0 only when not crashed.
                    targetSteer = Audio.random.nextInt(10) > 4 ? -90 : 90;
                }

                rotateWheels();
            }
        }
    }

    /**
     * Moves 10 degrees per call toward targetSteer, so going from 0 to 90 takes nine calls.
     */
    public void rotateWheels()
    {
        if (targetSteer < 0 && currentAngle > targetSteer)
        {
            currentAngle-= 10;
        }
        else if (targetSteer > 0 && currentAngle < targetSteer)
        {
            currentAngle+= 10;
        }

        currentAngle = crlV4.clamp(currentAngle, -90, 90);
        Transformable wheels = model.getRoot().getChild(0);
        wheels.setOrientation(currentAngle, 0, 0, 1);
    }

    public void applySteer(float steerAngle, boolean threshold)
    {
        // E.g. steer 0.1 at speed ratio 0.5 gives -40; with threshold the result is clamped to
        // ±70.
        currentAngle = -800 * (steerAngle *  RaceWorld.racerList.get(slotIndex).getSpeedRatio());

        if (threshold)
            currentAngle = crlV4.clamp(currentAngle, -70, 70);

        // Truncation snaps toward zero, so 57 becomes 40 and -57 becomes -40; slots 11 and up keep
        // the smooth angle.
        if (slotIndex < 11)
        {
            // wheel rotation in 20 degree steps
            currentAngle *= (1.0f / 20.0f);
            currentAngle = (int) currentAngle;
            currentAngle *= 20.0f;
        }

        Transformable wheels = model.getRoot().getChild(0);
        wheels.setOrientation(currentAngle, 0, 0, 1);
    }

    public void resetWheels()
    {
        currentAngle = 0;
        Transformable wheels = model.getRoot().getChild(0);
        wheels.setOrientation(0, 0, 0, 1);
    }
}
