# Bank 3 frame 8: the input script, run by paint, keyPressed and keyReleased.
.entries paint keydown keyup
paint:
	paint
	end 0
keydown:
	keydown
	end 0
keyup:
	keyup
	end 0
