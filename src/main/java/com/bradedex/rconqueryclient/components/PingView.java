/*
 * Draws a connection-quality indicator. When the ping is -1 it draws a red X; otherwise it draws
 * four bars, greys the right-hand ones as the ping rises, and cuts them into a rising staircase
 * with a background-coloured triangle. setPing and setBackgroundColor store their value and call
 * invalidate so onDraw repaints with it. Clicking the view shows a toast with the ping, or a
 * no-ping message when none is set.
 */
package com.bradedex.rconqueryclient.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.bradedex.rconqueryclient.R;

/**
 * Custom view for displaying ping and hiding its details from the rest
 * of the application
 */
public class PingView extends View {
    /////////////////////////////////////////
    // FIELDS
    //////////////////////////////////////////    
    private Paint paint;
    /**
     * A ping of -1 means no measurement; both onDraw and the click handler test for exactly this
     * value.
     */
    private int ping = -1, backgroundColor = Color.WHITE;
    
    public PingView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        setupListener( context );
    }//END CONSTRUCTOR  

    public PingView(Context context, AttributeSet attributes) {
        super(context, attributes);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        setupListener( context );
    }//END CONSTRUCTOR    
    
    public PingView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        setupListener( context );
    }//END CONSTRUCTOR    
    
    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        if( ping == -1 ) drawError( canvas );
        else drawSignal( canvas );
    }//END METHOD
    
    public void setPing( int ping ) {
        this.ping = ping;
        invalidate();
    }//END METHOD
    
    @Override
    public void setBackgroundColor( int color ) {
        backgroundColor = color;
        invalidate();
    }//END METHOD    
    
    private void setupListener( final Context context ) {
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw( false );
        setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ping != -1 ) {
                    Toast.makeText(context, "Ping: " + ping + "ms",
                        Toast.LENGTH_LONG ).show();
                } else {
                    Toast.makeText( context,
                        context.getString( R.string.toast_noPing ),
                        Toast.LENGTH_LONG ).show();
                }//ELSE
            }//END METHOD    
        });        
    }//END METHOD    
    
    private void drawError( Canvas canvas ) {
        float w = getRight() - getLeft();
        float h = getBottom() - getTop();
        paint.reset();
        paint.setColor( Color.RED );
        // The stroke is a quarter of the width, so a 40 px wide view gets 10 px lines.
        paint.setStrokeWidth( w / 4 );
        canvas.drawLine(0, 0, w, h, paint);
        canvas.drawLine(w, 0, 0, h, paint);        
    }//END METHOD
    
    private void drawSignal( Canvas canvas ) {
        float w = getRight() - getLeft();
        float h = getBottom() - getTop();
        // Four bars plus three gaps of a third of a unit fill the width exactly: 4u + 3(u/3) = 5u
        // = w. With w = 75, unit is 15 and gap is 5, so bar 3 spans 60 to 75.
        float unit = w / 5;
        float gap = unit / 3;
        // Resetting drops any stroke width left over from drawError.
        paint.reset();
        canvas.drawColor( backgroundColor );
        paint.setColor( Color.rgb( 64, 64, 255 ) );
        paint.setColor( Color.rgb( 64, 64, 255 ) );
        // Once a bar turns grey, the colour is never set back, so every later bar stays grey. A
        // ping of 250 greys bars 2 and 3, 350 leaves only bar 0 blue, and 50 keeps all four blue.
        for( int x = 0; x < 4; x++ ) {
            if( x == 1 && ping >= 300 ) {
                paint.setColor( Color.LTGRAY );
            } else if( x == 2 && ping >= 200 ) {
                paint.setColor( Color.LTGRAY );
            } else if( x == 3 && ping >= 100 ) {
                paint.setColor( Color.LTGRAY );
            }//ELSE
            canvas.drawRect((unit + gap) * x, 0,
                unit + (x * (unit + gap)), h, paint);
        }//BLOCK
        // The top-left triangle from (0,0) to (w,0) to (0,h) is painted in the background colour
        // over the bars. Left bars end up short and right bars tall; the +0.5 rounds to the
        // nearest pixel.
        Point a = new Point(0, 0), b = new Point((int)(w + 0.5f), 0), 
            c = new Point(0, (int)(h + 0.5f));
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(a.x, a.y);
        path.close();
        paint.setColor(backgroundColor);
        canvas.drawPath(path, paint);        
    }//END METHOD    
    
}
